/*
 * Renders one API description as TypeScript-style text by filling a caller-supplied template's
 * @...@ placeholders from the fields inherited from API. getType turns each argument or return
 * type code, or its long description, into a TypeScript type. That type is used in the inline
 * parameter list, the per-argument details rows and the return type. When there is no return
 * details entry, both the return type and the function body are left blank; otherwise the body is
 * the fixed placeholder. isIgnore reports whether the API name is one of a fixed set of excluded
 * names.
 */
package net.sf.torlevia.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeScriptAPI extends API {
	
	/**
	 * Built once at class load from four comma-separated names; isIgnore uses exact,
	 * case-sensitive matches against it.
	 */
	private static List<String> exclusions;
	
	static {
		exclusions = Arrays.asList("_getDB,RESTRequest,RESTResponse,Parameter".split(","));
	}

	private static String body = "return null;";
	public TypeScriptAPI(final String name) {
		super(name);
	}

	public TypeScriptAPI(final API api) {
		super(api);
	}
	
	/**
	 * Compares exact codes or descriptions in order; "string" is a prefix test, so "string (comma
	 * separated)" also becomes "string". Any value not listed maps to "any", so the element branch
	 * and the final else give the same result. type must be non-null, because matcher and the
	 * comparisons would throw on null.
	 */
	private String getType(final String type) {
		String pattern = "HTML DOM.*element";
		// Create a Pattern object
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(type);

		if ("s".equals(type) || type.startsWith("string")) {
			return "string";
		} else if ("c".equals(type) || "character".equals(type)) {
			return "string";
		} else if ("b".equals(type) || "boolean".equals(type)) {
			return "boolean";
		} else if ("i".equals(type) || "integer".equals(type)) {
			return "number";
		} else if ("mp".equals(type)) {
			return "any";
		} else if ("ar_i".equals(type) || "array of integers".equals(type)) {
			return "number[]";
		} else if ("ar_s".equals(type) || "array of strings".equals(type)) {
			return "string[]";
		} else if ("li_s".equals(type) || "list of strings".equals(type)) {
			return "string[]";
		} else if ("ar_o".equals(type) || "array of objects".equals(type)) {
			return "any[]";
		} else if ("ar_2d".equals(type) || "two dimensional array of strings".equals(type)) {
			return "string[][]";
		} else if ("ar_el".equals(type) || "array of element stubs".equals(type)) {
			return "any[]";
		} else if ("ar_2d_el".equals(type) || "two dimensional array of element stubs".equals(type)) {
			return "any[][]";
		} else if ("li_mp".equals(type)) {
			return "any[]";
		} else if ("e".equals(type) || "el".equals(type) || m.find()) {
			return "any";
		} else {
			return "any";
		}
	}
	/**
	 * Joins arguments as name[?]:type[|null]; the separator is empty before the first item so
	 * there is no leading comma. Example: required "id" of type "s" and optional "count" of type
	 * "i" give "id:string, count?:number|null".
	 */
	private String getArgumentString() {
		StringBuilder argument = new StringBuilder();
		String seperator = "";
		for (Arg arg : args) {
			argument.append(seperator);
			argument.append(arg.getName());
			if (arg.isOptional()) {
				argument.append("?");
			}
			argument.append(":");
			argument.append(getType(arg.getType()));
			if (arg.isOptional()) {
				argument.append("|null");
			}
			seperator = ", ";
		}
		return argument.toString();
	}
	
	@Override
	protected String getArgumentDetailsString(final String argTemplate){
		// Emits one copy of argTemplate per argument, replacing every occurrence of each
		// placeholder. With no arguments the builder stays empty and a single "None" table row is
		// returned instead.
		StringBuilder sb = new StringBuilder();
		for (Arg arg : args) {
			sb.append(argTemplate
					.replace("@name@", getArgName(arg))
					.replace("@type@", getType(arg.getType()))
					.replace("@optional@", arg.isOptional() ? "optional" : "")
					.replace("@details@", HTMLDecorator.newlineToBR(arg.getDetails()))
					);
		}
		if (sb.length() == 0) {
			return "<tr><td>None</td></tr>";
		}
		return sb.toString();
	}
	
	/**
	 * Optional arguments are shown in brackets, e.g. "timeout" becomes "[timeout]".
	 */
	private String getArgName(final Arg arg) {
		if (arg.isOptional()) {
			return "[" + arg.getName() + "]";
		} else {
			return arg.getName();
		}
	}
	
	public String toString(final String template, final String argTemplate, final String apiReturnTemplate, final HTMLDecorator decorator) {
		String returnType = getReturnType();
		String functionBody = body;
		if (returnType == null) {
			returnType = "";
			functionBody = "";
		}
		
		return template
				.replace("@name@", this.name)
				.replace("@osVersion@", this.osVersion)
				.replace("@proVersion@", this.proVersion)
				.replace("@starterVersion@", this.starterVersion)
				.replace("@desktopVersion@", this.desktopVersion)
				.replace("@mobileVersion@", this.mobileVersion)
				.replace("@sapVersion@", this.sapVersion)
				.replace("@technologies_available@", this.technologiesAvailable)
				.replace("@arguments@", getArgumentString())
				.replace("@argumentDetails@", getArgumentDetailsString(argTemplate))
				.replace("@details@", decorator.modifySquareTags(details, null))
				.replace("@returnType@", returnType)
				.replace("@body@", functionBody);
	}
	
	public boolean isIgnore(){
		return (exclusions.contains(this.name));
	}
	
	/**
	 * Only the first ReturnDetails entry is used; a null or empty list gives null.
	 */
	public ReturnDetails getSingleReturnDetails(){
		if ((returnDetails != null)  && (returnDetails.size() > 0)){
			return returnDetails.get(0);
		}
		return null;
	}
	
	public String getReturnType() {
		ReturnDetails singleReturnDetails = getSingleReturnDetails();
		if (singleReturnDetails == null) {
			return null;
		}
		// Trims before mapping and prefixes a colon so the template can place it right after the
		// parameter list; e.g. "boolean " gives ":boolean".
		return ":" + getType(singleReturnDetails.getType().trim());
	}
}

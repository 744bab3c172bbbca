/*
 * Parses one parameter description line of the form name[...][,flag or
 * type]...[#subtype,...][:details] and fills documentation templates from it. The constructor
 * splits off the details at the first colon and the subtypes at the first "#", then walks the
 * comma list. The first entry is the name; "op" or "opt" marks it optional and "pl" sets the
 * plural marker. Every other entry is mapped through HTMLDecorator and joined into type with "|".
 * The toString and toJsonString forms replace @name@, @type@, @optional@, @details@ and @subType@
 * placeholders in templates the caller supplies.
 */
package net.sf.torlevia.util;

public class Arg {
	private String type = "";
	private String subType = "";
	private boolean optional = false;
	private String name;
	private String details;
	private boolean isMultiple;
	private boolean plural;

	public boolean isOptional(){
		return optional;
	}
	
	public void setIsOptional(boolean optional){
		this.optional = optional;
	}

	
	public boolean isMultiple() {
		return isMultiple;
	}

	public boolean hasPluralMarker() {
		return plural;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public String getDetails() {
		return details;
	}
	
	public void setDetails(String s){
		this.details = s;
	}

	public Arg(String line) {
		this(line, "");
	}
	
	/**
	 * Copies the flags and details from first under a new type; subType keeps its empty default.
	 */
	public Arg(Arg first, String type) {
		this(first, type, first.name);
	}

	public Arg(Arg first, String type, String name) {
		this.type = type;
		this.name = name;
		this.optional = first.optional;
		this.details = first.details;
		this.isMultiple = first.isMultiple;
		this.plural = first.plural;
	}

	public Arg(String line, String technologiesAvailable) {
		line = line.trim();
		int i = line.indexOf(":");
		if (i == -1) {
			i = line.length();
		}
		String leftPart = line.substring(0, i);
		String firstPart;
		String secondPart;
		int j = leftPart.indexOf("#");
		if (j == -1) {
			firstPart = leftPart;
			secondPart = "";
		} else {
			firstPart = leftPart.substring(0, j);
			secondPart = leftPart.substring(j+1);
		}

		// Details are everything after the first colon, or empty when there is no colon; Math.min
		// keeps the start index inside the string.
		details = line.substring(Math.min(i + 1, line.length()));
		String[] split = firstPart.split(",");
		boolean isStart = true;
		// Entries are compared without trimming, so " op" with a leading space becomes a type.
		// Example: "el...,element,op:Target" gives name "$el", isMultiple, optional, one mapped
		// type and details "Target".
		for (String string : split) {
			if(isStart){
				name = string;
				if(name.endsWith("...")){
					name = name.replace("...","").trim();
					isMultiple = true;
				}
				if(!name.startsWith("$")) {
					name="$"+name;
				}
				isStart = false;
			}else if(string.equals("op") || string.equals("opt")){
				optional = true;
			}else if(string.equals("pl")){
				plural = true;
			}else{
				if("".equals(type)){
					type += HTMLDecorator.getJsType(string, technologiesAvailable);
				}else{
					type += "|" + HTMLDecorator.getJsType(string, technologiesAvailable);
				}
			}
		}
		// With no "#", secondPart is empty and split returns one empty entry, so getJsSubType is
		// still called once with "".
		String[] splitST = secondPart.split(",");
		for (String string : splitST) {
			if("".equals(subType)){
				subType += HTMLDecorator.getJsSubType(string);
			}else{
				subType += "|" + HTMLDecorator.getJsSubType(string);
			}
		}
	}

	public String toString(String argTemplate) {
		return argTemplate.replace("@name@", name).replace("@type@", type).replace("@optional@", optional?"optional":"").
				replace("@details@", HTMLDecorator.newlineToBR(details));
	}
	
	public String toJsonString(String argTemplate, String apiParamSubTypeTemplate, HTMLDecorator decorator) {
		String subTypeJson = !Utils.isBlankOrNull(subType) ? apiParamSubTypeTemplate.replace("@subType@", subType) : "";		
		return argTemplate.replace("@name@", name).replace("@type@", type).replace("@subType@", subTypeJson).replace("@details@", getTFCParamDetailsString(decorator)).replace("@optional@", optional ? "true" : "false" );
	}
	
	protected String getTFCParamDetailsString(HTMLDecorator decorator) {
		String tfcDetails = details;
		tfcDetails = decorator.docifyFile(tfcDetails, null);
		// Removes line breaks and tabs and escapes quotes and backslashes as entities, so the text
		// fits inside a quoted template value.
		return tfcDetails.replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t", "").replaceAll("'", "&apos;").replaceAll("\"", "&quot;").replace("\\", "&Backslash;");
	}

	@Override
	public String toString() {
		return type + " " + name;
	}
}

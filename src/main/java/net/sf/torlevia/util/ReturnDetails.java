package net.sf.torlevia.util;

/**
 * The return line of an API doc block, written like an argument line:
 * "return,type[#subType]:details", for example "return,s#fp:reference snapshot file path".
 */
public class ReturnDetails extends Arg {

	public ReturnDetails(String line) {
		super(line);
	}

	public String toJsonString(String returnTemplate, String apiParamSubTypeTemplate) {
		String subTypeJson = !Utils.isBlankOrNull(getSubType()) ? apiParamSubTypeTemplate.replace("@subType@", getSubType()) : "";
		String details = getDetails().trim().replaceAll("[\r\n\t]", "").replace("'", "&apos;").replace("\"", "&quot;").replace("\\", "&Backslash;");
		return returnTemplate.replace("@type@", getType()).replace("@subType@", subTypeJson).replace("@details@", details);
	}
}

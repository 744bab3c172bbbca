/*
 * Command-line step that sets or removes one key in a properties file through Utils, from a path,
 * key and value plus optional comment, overwrite and remove arguments.
 */
package net.sf.torlevia.installer;

import net.sf.torlevia.util.Utils;

public class SAPPostInstall {

	public static void main(String[] args) {
		String filepath = args[0].replace("\\", "/");
		String key = args[1];
		String value = args[2];
		String comment = args.length > 3 ? args[3] : "";
		// Overwrite defaults to true and is off only for the literal "false"; remove is on only
		// for "true".
		boolean overwrite = (args.length > 4 && args[4].equals("false")) ? false : true;
		boolean remove = (args.length > 5 && args[5].equals("true")) ? true : false;

		// "__SPACE__" stands for an empty argument.
		if (comment.equals("__SPACE__"))
			comment = "";

		if (value.equals("__SPACE__"))
			value = "";

		try {
			if (remove)
				Utils.removeProperty(filepath, key, comment);
			else
				Utils.writePropertyKeyValue(filepath, key, value, true, comment, overwrite);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

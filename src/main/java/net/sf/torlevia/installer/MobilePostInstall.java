/*
 * Installer helper that writes or removes one key in a file, taking positional arguments: path,
 * key, value, and an optional comment, overwrite flag and remove flag. Overwrite stays on unless
 * the fifth argument is "false", and removal happens only when the sixth is "true".
 */
package net.sf.torlevia.installer;

import net.sf.torlevia.util.Utils;

public class MobilePostInstall {

    public static void main(String[] args) {
        String filepath = args[0].replace("\\","/");
        String key = args[1];
        String value = args[2];
        String comment = args.length > 3 ? args[3] : "";
        boolean overwrite = args.length > 4 && args[4].equals("false") ? false : true;
        boolean remove = args.length > 5 && args[5].equals("true") ? true : false;

        try {
            // This runs before the check below, so "export__SPACE__PRODUCT_BUNDLE_ID" is matched
            // as "export PRODUCT_BUNDLE_ID".
            if (key.indexOf("__SPACE__") != -1) {
                key = key.replace("__SPACE__", " ");
            }
            // For that key, every "__UUID__" in the value is replaced by a single freshly
            // generated id.
            if (key.equals("export PRODUCT_BUNDLE_ID")) {
                String UUID = Utils.getUUID();
                value =  value.replace("__UUID__",UUID);   
            }
            if (comment.equals("__SPACE__")) {
                comment = "";
            }
            
            if (remove) {
                Utils.removeProperty(filepath, key, comment);
            } else {
                Utils.writePropertyKeyValue(filepath,key,value,false,comment,overwrite);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Command-line client that asks a remote synchronizer to delete a file, by reading one HTTP URL
 * whose query carries the encoded file path.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DDelete {

    private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DDelete");//NOI18N

    public void delete(String host, String port, String filePath){

        // Only filePath is URL-encoded; host and port are placed into the URL as given, and the
        // response body is ignored.
        Utils.readURL("http://" + host + ":" + port + "/_s_/dyn/pro/Synchronizer_delete?filePath=" + Utils.encode(filePath));//NOI18N

    }

    public static void main(String args[]){
        HashMap<String,String> map = Utils.parseCLInput(args);
        DDelete dDelete = new DDelete();
        dDelete.delete(map.get("host"), map.get("port"), map.get("filePath"));//NOI18N
    }
}

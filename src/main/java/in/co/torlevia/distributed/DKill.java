/*
 * Command-line client that tells a master to kill runs, by reading one HTTP URL built from the
 * host, the port and optional suite and user-defined ids. main parses the arguments into a map and
 * passes the four values to killAll, which builds the URL, makes the request and logs the returned
 * status.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DKill {
    private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DNodeClient");//NOI18N
    public static void main(String[] args){

        HashMap<String,String> map = Utils.parseCLInput(args);

        DKill dKill = new DKill();
        dKill.killAll(map.get("host"), map.get("port"), //NOI18N
                map.get("suiteId"), map.get("userDefinedId"));//NOI18N
    }
    public void killAll(String host,
                        String port,
                        String suiteId,
                        String userDefinedId){
        
        logger.info("masterHost = " + host);//NOI18N
        logger.info("masterPort = " + port);//NOI18N
        logger.info("suiteId = " + suiteId);//NOI18N
        logger.info("userDefinedId = " + userDefinedId);//NOI18N

        String url = "http://" + host + ":" + port + "/_s_/dyn/pro/Master_killAll";//NOI18N
        String queryParams = "";
        // Each id becomes a query parameter only when present; with neither id the URL has no
        // query string at all.
        if(userDefinedId !=  null){
            queryParams = "?userDefinedId=" + Utils.encode(userDefinedId);//NOI18N
        }
        if(suiteId != null){
            // The separator depends on whether a parameter was already added: userDefinedId=u and
            // suiteId=s give "?userDefinedId=u&suiteId=s", while suiteId=s alone gives
            // "?suiteId=s".
            queryParams += (queryParams.equals("") ? "?" : "&") + "suiteId="//NOI18N
                    + Utils.encode(suiteId);
        }

        url += queryParams;
        // The response bytes are turned into text with the platform default charset before being
        // logged.
        String status = (new String(Utils.readURL(url)));
        logger.info(status);
    }
}

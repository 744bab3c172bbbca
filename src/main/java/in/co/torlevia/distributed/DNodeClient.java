/*
 * Command-line client that registers extra nodes with a master by reading one HTTP URL. main reads
 * action, host, port, suiteId, userDefinedId and extNodes from the parsed arguments and calls
 * registerNode only for the registerNodes action. registerNode builds the URL with extNodes as the
 * first query parameter, adds either id when present, makes the request and logs the returned
 * status.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DNodeClient {
    private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DNodeClient");//NOI18N
    public static void main(String[] args){

        HashMap<String,String> map = Utils.parseCLInput(args);
        String action = map.get("action");//NOI18N
        String masterHost = map.get("host");//NOI18N
        String masterPort = map.get("port");//NOI18N
        String suiteId = map.get("suiteId");//NOI18N
        String userDefinedId = map.get("userDefinedId");//NOI18N
        String extNodes = map.get("extNodes");//NOI18N
        // The action key is required, and its match ignores letter case; any other action prints a
        // message and never contacts the master.
        if(action.equalsIgnoreCase("registerNodes")){
            registerNode(masterHost, masterPort, suiteId, userDefinedId, extNodes);
        }
        else{
            System.out.println("Action " + action + " not supported");//NOI18N
        }
    }
    public static void registerNode(String masterHost,
                                       String masterPort,
                                       String suiteId,
                                       String userDefinedId,
                                       String extNodes){
        
        logger.info("masterHost = " + masterHost);//NOI18N
        logger.info("masterPort = " + masterPort);//NOI18N
        logger.info("suiteId = " + suiteId);//NOI18N
        logger.info("userDefinedId = " + userDefinedId);//NOI18N
        logger.info("extNodes = " + extNodes);//NOI18N

        // extNodes is appended without encoding, so it must already be URL-safe; because it always
        // opens the query with "?", each optional id below is added with "&".
        String url = "http://" + masterHost + ":" + masterPort + "/_s_/dyn/in.co.torlevia.command.Master_registerNodes?extNodes=" + extNodes;//NOI18N

        if(suiteId != null){
            // With suiteId=s1 and userDefinedId=u the query becomes
            // "?extNodes=X&suiteId=s1&userDefinedId=u"; an absent id is simply left out.
            url += "&suiteId=" + Utils.encode(suiteId);//NOI18N
        }
        if(userDefinedId !=  null){
            url += "&userDefinedId=" + Utils.encode(userDefinedId);//NOI18N
        }

        // The master's reply is decoded with the platform default charset and logged as the
        // registration status.
        String status = (new String(Utils.readURL(url)));
        logger.info(status);
    }
}

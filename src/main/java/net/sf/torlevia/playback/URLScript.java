/*
 * Loads a script's source from a URL instead of a file. When URL playback is disabled, when TFC
 * mode is on and the URL fails isOnlineTFCScript, or when reading or parsing fails, the script is
 * set to a one-line JavaScript throw statement carrying the message. This lets playback report the
 * problem when it runs the script. getFQN resolves include names against this script's URL, and
 * getNewInstance uses that to build included scripts that share the same parents and included
 * paths.
 */
package net.sf.torlevia.playback;

import in.co.torlevia.license.LicenseCheckerNew;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.apache.commons.codec.binary.Base64;
import org.mozilla.javascript.EvaluatorException;

public class URLScript extends SahiScript {
	public URLScript(String url) {
		super(url, new ArrayList<String>(), url, new HashSet<String>());
	}

	public URLScript(String url, ArrayList<String> parents, HashSet<String> includedPaths) {
		super(url, parents, url, includedPaths);
	}

    @Override
    protected void loadScript(final String url){
        String content = "";
        //Just throw a line of JS to indicate this error to IDE and playback
        if(Configuration.isScriptPlaybackFromURLEnabled()){
            boolean isValidHost = true;

            // In TFC mode only URLs accepted by isOnlineTFCScript are fetched; any other URL is
            // replaced by a throw statement and the fetch below is skipped.
            if(Configuration.isTFCModeEnabled() && !isOnlineTFCScript(url)){
                try {
                    String msg = "Script playback is not allowed.\n";
                    throw new RuntimeException(msg);
                }
                catch (Exception e) {
                    isValidHost = false;
                    logger.warning(e.getMessage());
                    setScript("throw \"Error in script: "+ "Script playback is not allowed."+"\"\n");
                }

            }
            if(isValidHost){
                try{
                    content = new String(Utils.readURL(url));
                    setScript(content);
                } catch (EvaluatorException e){
                    // Parse errors carry the message, the debug info and the marker sections,
                    // escaped so the whole text fits inside one double-quoted JavaScript string.
                    String messageWithStackTRace = e.getMessage()+ "::>DEBUGINFO:" + getDebugInfo(e) + "::>FAILUREMESSAGE:::>IGNORE:";
                    setScript("throw \"" + Utils.escapeDoubleQuotesAndBackSlashes(messageWithStackTRace) + "\"");
                }
                catch (Exception e){
                    logger.warning(Utils.getStackTraceString(e));
                    // The exception message is escaped before being embedded, so quotes or
                    // backslashes in it cannot end the generated string early.
                    setScript("throw \"Error in script: "+Utils.escapeDoubleQuotesAndBackSlashes(e.getMessage())+"\"\n");
                }
            }
        }else{
            try {
                String msg = "Script playback from URL is not allowed.\n";
                throw new RuntimeException(msg);
            }catch(Exception e){
                logger.warning(Utils.getStackTraceString(e));
                setScript("throw \"Error in script: "+"Script playback from URL is not allowed."+"\"\n");
            }
        }
    }

    /**
     * Accepts a URL only when it contains "x-tfc-key" and uses HTTPS on one of two fixed hosts, or
     * localhost port 8080 in dev mode. The first x-tfc-key query value must also be URL-decoded,
     * Base64-decoded and accepted by LicenseCheckerNew. A malformed URL returns false.
     */
    protected static boolean isOnlineTFCScript(String url) {
        boolean isTFCScript = url.contains("x-tfc-key");
        if(!isTFCScript){
            return false;
        }

        try{
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            int port = urlObj.getPort();
            boolean isValidDomain = ("https".equals(urlObj.getProtocol()) && (host.equals("staging.scripthost.example") || host.equals("app.scripthost.example") )) ||
                    Configuration.isDevMode() && ("localhost".equals(host) && port== 8080);
            if(!isValidDomain){
                return false;
            }

            String query = urlObj.getQuery();
            String xTfcKey = "";
            // The search stops at the first parameter named x-tfc-key, and if none is found the
            // key stays empty.
            for (String parameter : query.split("&")) {
                String pair[] = parameter.split("=");
                if(pair[0].equals("x-tfc-key")){
                    xTfcKey = Utils.decode(pair[1]);
                    break;
                }
            }

            byte[] bytes = Base64.decodeBase64(xTfcKey);
            boolean isOnlineTFC = LicenseCheckerNew.isOnlineTFCKey(bytes);
            return isOnlineTFC;
        }
        catch (MalformedURLException e)
        {
            return false;
        }
    }


    @Override
	public String getFQN(String scriptName) {
		try {
			return new URL(new URL(path), scriptName).toString();
		} catch (MalformedURLException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return null;
	}

	SahiScript getNewInstance(String scriptName, ArrayList<String> parents, HashSet<String> includedPaths) {
		// The include name is turned into a full URL before the child script is created, so nested
		// includes resolve against their own location.
		String script = getFQN(scriptName);
		URLScript urlScript = new URLScript(script, parents, includedPaths);
		urlScript.parents = parents;
		return urlScript;
	}
}

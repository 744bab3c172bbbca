/*
 * Answers two HTTP requests by reading text files and returning their contents as JSON. One
 * converts the accessors CSV under the htdocs root through CSV; the other joins three function
 * lists from the config path, in scheduler, normal, misc order, into one array of lines. Neither
 * reads the request.
 */
package in.co.torlevia.command;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.Utils;

public class SahiAPIHelper {

    public HttpResponse getAccessorsInfo(HttpRequest request) {
        //Read the accessors file of the application
        String fileStr = Utils.readFileAsString(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/accessors.csv"));
        //load the accessors into csv.
        CSV csv = new CSV();
        csv.load(fileStr);
        
        String returnString = csv.toJSON();
        return new SimpleHttpResponse(returnString);
    }
    
    public HttpResponse getAllSahiApi(HttpRequest request) {
        String configPath = Configuration.getConfigPath();
        String schedulerFn = Utils.readFileAsString(Utils.concatPaths(configPath, "scheduler_functions.txt"));
        String normalFn = Utils.readFileAsString(Utils.concatPaths(configPath, "normal_functions.txt"));
        String miscFn = Utils.readFileAsString(Utils.concatPaths(configPath, "misc_functions.txt"));
        String fileStr = schedulerFn + normalFn + miscFn;
        // CRLF is replaced before lone CR so each Windows break yields one split, not an extra
        // empty line; "a\r\nb\rc" gives a, b, c.
        String lines[] = fileStr.replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
        List<String> list = new ArrayList<String>();
        // Drops blank lines, which split keeps when they sit between other lines.
        for (String s: lines) 
            if (s != null && s.length() > 0) list.add(s);
        lines = list.toArray(new String[list.size()]);
        
        String returnString = Utils.toJSON(lines);
        return new SimpleHttpResponse(returnString);
    }
}

/*
 * Renders a report as a file by running an external executable with a script path, a report URL on
 * the local server and an output name, then waiting for it to exit. Any failure is logged, and
 * nothing is returned to the caller.
 */
package in.co.torlevia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class PDFTransformer {
    private static final Logger logger = Logger.getLogger(PDFTransformer.class.getName());

    public void transform(String reportType, String queryString, String fileName, String execpath, String pdfJSpath) {
        try {
            // Strips the extension, so "report.pdf" becomes "report". A name with no '.' makes
            // substring throw, which is logged, and no process is started.
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            String url;
            // The report type picks the endpoint. Two fixed types map to coverage pages, and every
            // other type is prefixed with "DBReports_".
            if (reportType.equals("JSCodeCoverage"))
                url = "http://localhost:" + Configuration.getPort() + "/_s_/dyn/pro/"+ reportType + "?" + queryString;
            else if (reportType.equals("SahiCodeCoverage"))
                url = "http://localhost:" + Configuration.getPort() + "/_s_/dyn/pro/" + "JSCodeCoverage_sahiReport" + "?" + queryString;
            else
                url = "http://localhost:" + Configuration.getPort() + "/_s_/dyn/pro/" + "DBReports_" + reportType + "?" + queryString;

            List<String> command = new ArrayList<>();
            // Each path is passed whole as one argument. The
            // report URL and output name follow as the last two arguments.
            command.add(execpath);
            command.add(pdfJSpath);
            command.add(url);
            command.add(fileName);
            Process runtime = Runtime.getRuntime().exec(command.toArray(new String[0]));
            // Blocks the calling thread until the executable exits. Its exit code and output are
            // not checked.
            runtime.waitFor();
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }

    }
}

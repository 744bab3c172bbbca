/*
 * Moves folders between the host's user area and the caller as zip bytes, with each path parameter
 * URL-decoded and then resolved by Configuration.getAbsoluteUserPath. saveFile writes the request
 * body to copied.zip inside the destination and unzips it there. pullFile zips a folder into a
 * temporary file under the logs root and returns its bytes. delete removes a path and, for the
 * temp/config path, also resets configuration. When drun debugging is enabled, the temporary zip
 * from saveFile and the paths given to delete are kept.
 */
package in.co.torlevia.command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class Synchronizer {

    private static final Logger logger = Logger.getLogger("in.co.torlevia.command.Synchronizer");
    
    /**
     * Compared against the decoded filePath before path resolution, so only the exact text
     * "temp/config" matches.
     */
    private final String CONFIG_DEST_FOLDER = "temp/config";

    //writes the posted zip data into the destination folder and unzips it there
    public void saveFile(HttpRequest request) {
        try {
            // Decoded before resolution, e.g. "temp%2Fconfig" becomes "temp/config".
            String destFolder = URLDecoder.decode(request.getParameter("destFolder"), "UTF-8");
            destFolder = Configuration.getAbsoluteUserPath(destFolder);
            logger.info("destFolder="+destFolder);
            String zipFilePath = destFolder + "/copied.zip";
            File file = new File(zipFilePath);
            //delete existing file
            prepareFile(file);
            //write file
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(request.data());
                out.flush();
            } finally {
                out.close();
            }
            //unzip
            new ZipUtils().unzip(zipFilePath, destFolder);
            // Keeping the zip while debugging leaves the received archive available for
            // inspection.
            if (!Configuration.isDrunDebuggingEnabled()) {
                Utils.deleteFile(zipFilePath);
            }
        } catch (Exception e) {
        	logger.warning(Utils.getStackTraceString(e));
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Could not write to file");
                logger.warning(Utils.getStackTraceString(e));
            }
            // Unlike pullFile, a failure here reaches the caller as a RuntimeException after
            // logging.
            throw new RuntimeException("Could not write to file", e);
        }
    }

    /**
     * Clears any earlier copy and leaves an empty file in its place. The result of delete is not
     * checked.
     */
    private void prepareFile(File file) throws IOException {
    	//Delete file only when file exists
        if (file.exists()) {
            file.delete();
        }
        Utils.createNewFile(file);
    }

    //zips the origin folder and returns the zip bytes
    public HttpResponse pullFile(HttpRequest request) {
        byte[] bytes = null;
        try {
            String ignorePattern = request.getParameter("ignorePattern");
            String originFolder = URLDecoder.decode(request.getParameter("originFolder"), "UTF-8");
            originFolder = Configuration.getAbsoluteUserPath(originFolder);
            File fileData = new File(originFolder);
            // A missing origin, or a directory with no entries, yields a zero-length body. A plain
            // file passes through to zipping.
            if(!fileData.exists())
            	return new SimpleHttpResponse(new byte[0]);
            
            if(fileData.isDirectory() && fileData.listFiles() != null && fileData.listFiles().length == 0)
            	return new SimpleHttpResponse(new byte[0]);
            
            // The temporary zip is named from the current formatted date plus "_pullFile.zip" and
            // is deleted once its bytes are read.
            String zipFilePath = Utils.concatPaths(Configuration.getLogsRoot(), Utils.getFormattedDateForFile(new Date()) + "_pullFile.zip");
            

            ZipUtils.doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath);
            bytes = Utils.readFile(zipFilePath);
            Utils.deleteFile(zipFilePath);
        } catch (Exception e) {
        	// On any failure, bytes stays null and that null is what goes into the response.
        	logger.warning(Utils.getStackTraceString(e));
        }
        return new SimpleHttpResponse(bytes);
    }

    public void delete(HttpRequest request) {
        try{
            String path = URLDecoder.decode(request.getParameter("filePath"), "UTF-8");
            // The reset runs whether or not debugging is enabled. Deletion below is skipped when
            // it is.
            if(CONFIG_DEST_FOLDER.equals(path)){
                Configuration.resetConfigs(true);
            }
        } catch(UnsupportedEncodingException e1){
            logger.warning("Failed to reinitialize node");
            logger.warning(Utils.getStackTraceString(e1));
        }
        if (!Configuration.isDrunDebuggingEnabled()) {
            String filePath = null;
            try {
                filePath = Configuration.getAbsoluteUserPath(URLDecoder.decode(request.getParameter("filePath"), "UTF-8"));
                File file =  new File(filePath);
                // Directories are removed with deleteDir and anything else with deleteFile.
                // Failures are logged, not thrown.
                if(file.isDirectory()){
                    Utils.deleteDir(filePath);
                } else {
                    Utils.deleteFile(filePath);
                }
            } catch (Exception e) {
            	logger.warning("Failed to delete " + filePath);
            	logger.warning(Utils.getStackTraceString(e));
            }
        }
    }
}

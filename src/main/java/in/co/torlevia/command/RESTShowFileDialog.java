/*
 * Opens a native file picker on the desktop host and returns the chosen file's absolute path as
 * plain text, or an empty string when nothing is picked. Mac OS uses an AWT FileDialog owned by a
 * throwaway JFrame. Other systems use a JFileChooser parented to Dashboard.dashboard, which is
 * kept always-on-top only while the modal dialog is open.
 */
package in.co.torlevia.command;

import java.awt.FileDialog;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.ui.Dashboard;
import net.sf.torlevia.util.Utils;

public class RESTShowFileDialog {
    public HttpResponse showFileDialog(HttpRequest request) {
        File fileTobeUploaded = null;
        String fileName = "";
        if (System.getProperty("os.name").startsWith("Mac OS")) {
            JFrame frame = new JFrame();
            FileDialog fd = new FileDialog(frame);
            fd.setVisible(true);
            if (fd.getFile() != null) {
                // getFile is null on cancel, and the directory is joined with the name to form the
                // full path.
                fileTobeUploaded = new File(fd.getDirectory() + fd.getFile());
            }
            fd.dispose();
            frame.dispose();
        } else {
            JFileChooser fc = new JFileChooser();
            // Set before showOpenDialog blocks and reset after it returns, so the dashboard stays
            // on top only for the dialog's lifetime.
            Dashboard.dashboard.setAlwaysOnTop(true);
            fc.requestFocusInWindow();
            fc.showOpenDialog(Dashboard.dashboard);
            fileTobeUploaded = fc.getSelectedFile();
            Dashboard.dashboard.setAlwaysOnTop(false);
        }
        if (fileTobeUploaded != null) {
            fileName = Utils.getAbsolutePath(fileTobeUploaded);
        }
        return new SimpleHttpResponse(fileName);
    }
}

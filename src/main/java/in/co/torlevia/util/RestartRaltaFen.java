package in.co.torlevia.util;

import java.io.File;
import java.io.IOException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class RestartRaltaFen {

    public static void restartSahiUsingBatchFile() {
        // Display the restart message
        System.out.println("\n---------------------------------------------------------------------------");
        System.out.println("Configure license changes saved successfully.Sahi Pro is restarting...");
        System.out.println("---------------------------------------------------------------------------");

        try {
            String workingDirPath = Configuration.getAbsoluteUserPath("bin");
            String batchFilePath = Utils.concatPaths(workingDirPath, "restart_dashboard.bat");

            // Set the working directory to the restart script's directory
            File workingDir = new File(workingDirPath);

            // Create a new process to open another terminal window and run the restart script
            ProcessBuilder processBuilder;
            if (Utils.isWindows()) {
                // start opens the batch file in a separate console window, so the restart runs
                // outside this process.
                processBuilder = new ProcessBuilder("cmd.exe", "/c", "start", "\"\"", batchFilePath);
            } else if (Utils.isMac()) {
                // macOS and other systems run restart_dashboard.sh instead of the batch file,
                // marking it executable first.
                processBuilder = new ProcessBuilder("osascript", "-e",
                        "tell application \"Terminal\" to do script \"cd '" + workingDirPath + "'; chmod +x restart_dashboard.sh; ./restart_dashboard.sh\"");
            } else {
                // Requires gnome-terminal. If it cannot be launched, start throws IOException,
                // which is only printed.
                processBuilder = new ProcessBuilder("gnome-terminal", "--", "bash", "-c",
                        "cd '" + workingDirPath + "'; chmod +x restart_dashboard.sh; ./restart_dashboard.sh");
            }

            // Set the working directory for the new process
            processBuilder.directory(workingDir);

            // Start the new terminal process
            processBuilder.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Timer task that ends the JVM with exit status 0 when it runs.
 */
package in.co.torlevia.license;

import java.util.TimerTask;

final class ExitTask extends TimerTask {
    ExitTask(LicenseDialogBase dialog) {
    }

    @Override
    public final void run() {
        System.exit(0);
    }
}

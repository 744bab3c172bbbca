/*
 * Waits the configured polling interval, then asks the checker to load the license again, unless
 * polling was suppressed in the meantime. A valid response marks the license valid and disposes
 * the JOptionPane root frame. Any other outcome passes the days left to schedulePolling, which
 * queues the next round.
 */
package in.co.torlevia.license;

import javax.swing.JOptionPane;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class LicensePollingTask implements Runnable
{
    /**
     * The license checker.
     */
    private LicenseCheckerNew licenseChecker;

    /**
     * Creates a new instance of LicensePollingTask
     *
     * @param checker The license checker.
     */
    LicensePollingTask(final LicenseCheckerNew checker)
    {
        this.licenseChecker = checker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        int daysLeft;
        Utils.sleep(Configuration.licensePollingTime());
        if(!LicenseCheckerNew.pollingSuppressed)
        {
            daysLeft = 0;

            boolean valid = false;

            try
            {
                final LicenseResponse response = this.licenseChecker.loadLicense();
                valid = response.valid;
                daysLeft = response.daysLeft;
            }
            catch (LicenseException ex)
            {
                // LicenseServerClient throws with the response attached, so daysLeft still reaches
                // schedulePolling. Any other exception leaves daysLeft at 0.
                daysLeft = ex.response.daysLeft;
            }
            catch (Exception ex2)
            {}
            if(valid)
            {
                LicenseCheckerNew.setLicenseValid(true);
                JOptionPane.getRootFrame().dispose();
            }
            else
            {
                this.licenseChecker.schedulePolling(daysLeft);
            }
        }
    }
}

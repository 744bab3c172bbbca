package in.co.torlevia.license;

import net.sf.torlevia.util.Utils;

/**
 * Performs delayed license check.
 */
final class DelayedLicenseCheck implements Runnable
{
    /**
     * The license checker.
     */
    private LicenseCheckerNew licenseChecker;

    /**
     * The delay after which to check.
     */
    private long delay;

    /**
     * Creates a new instance of DelayedLicenseCheck
     *
     * @param checker The license checker.
     * @param time The Time after which to check.
     */
    DelayedLicenseCheck(final LicenseCheckerNew checker, final long time)
    {
        this.licenseChecker = checker;
        this.delay = time;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        Utils.sleep(delay);
        if(LicenseCheckerNew.running)
        {
            this.licenseChecker.checkLicense();
        }
    }
}

package in.co.torlevia.license;

import java.util.List;
import java.util.Map;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Handler for license activation dialog.
 */
final class LicenseActivationHandler extends LicenseDialogBase
{
    /**
     * The license checker.
     */
    private LicenseCheckerNew licenseChecker;

    /**
     * Creates a new instance of LicenseActivationHandler.
     *
     * @param checker The license checker.
     * @param list The list of product types.
     * @param map The product status map.
     */
    LicenseActivationHandler(final LicenseCheckerNew checker, final List list, final Map map)
    {
        super(list, map);
        this.licenseChecker = checker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStatusChanged(final String productKey)
    {
        LicenseCheckerNew.setLicenseActivated(true);
        if(LicenseCheckerNew.pollingThread != null)
        {
            LicenseCheckerNew.pollingThread.interrupt();
        }
        this.cancelTimer();
        if(this.hasProductKeyFile() && !Utils.isBlankOrNull(productKey))
        {
            Utils.writeFile(productKey, Configuration.productKeyFilePath(), true);
        }
        this.licenseChecker.checkProductsAndLicense();
    }
}

/*
 * Saves a non-blank product key to the configured key file when the dialog reports a change and a
 * key file is in use. Unlike LicenseActivationHandler, it starts no license check.
 */
package in.co.torlevia.license;

import java.util.List;
import java.util.Map;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class ProductKeySaver extends LicenseDialogBase
{
    ProductKeySaver(final List list, final Map map)
    {
        // The map argument is ignored, and null is passed up as the status map.
        super(list, null);
    }

    @Override
    public final void onStatusChanged(final String productKey)
    {
    	boolean limited;
        if(hasProductKeyFile() && !Utils.isBlankOrNull(productKey))
        {
    		Utils.writeFile(productKey, Configuration.productKeyFilePath(), true);
        }
    	final List ls = Configuration.getEnabledProductTypes();
        if(limited = ls.size() == 0)
        {
            return;
    	}
    }
}

/*
 * Swing listener for a capability checkbox. Each click saves the checkbox's new checked state as a
 * boolean user property, with a key built from the capability name.
 */
package in.co.torlevia.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import net.sf.torlevia.config.Configuration;

final class CapabilityToggleListener implements ActionListener {
    private String capabilityName;

    CapabilityToggleListener(LicenseDialogBase dialog, String capabilityName) {
        this.capabilityName = capabilityName;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        JCheckBox checkbox = (JCheckBox) evt.getSource();
        if (checkbox.isSelected()) {
            // The name is lower-cased and spaces become underscores, so "Web Services" gives the
            // key sahi.web_services_automation.enabled.
            Configuration.writeBooleanPropertyKeyValueInUserdataProperty("sahi." + capabilityName.toLowerCase().replace(' ', '_') + "_automation.enabled", true);
        } else {
            Configuration.writeBooleanPropertyKeyValueInUserdataProperty("sahi." + capabilityName.toLowerCase().replace(' ', '_') + "_automation.enabled", false);
        }
    }
}

/*
 * Shows a modal Swing option dialog where the user can type a product key and review which
 * capabilities are on. When the first button is chosen, the typed key goes to an overridable
 * onStatusChanged hook. showLicenseDialog stacks three parts: a capability checkbox panel (not
 * built in TFC mode), an optional red message, and a key panel. In the key panel, the entry row
 * and the Reset row take turns being visible, depending on whether a product key file exists.
 * Checkbox clicks write properties at once. scheduleExit and cancelTimer share one timer field for
 * a delayed JVM exit.
 */
package in.co.torlevia.license;

import in.co.torlevia.SahiProductType;
import in.co.torlevia.util.RestartRaltaFen;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class LicenseDialogBase {
    private static final Logger logger = Logger.getLogger(LicenseDialogBase.class.getName());

    /**
     * buildCapabilitiesPanel replaces this with the configuration's available product types. Those
     * types get live checkboxes, and every other type is listed as not installed.
     */
    private List capabilities = new ArrayList();
    /**
     * Used only in isEnabledProductTypes mode: an available type missing from this list starts
     * unchecked.
     */
    private List enabledProductTypes = new ArrayList();
    /**
     * Maps a type's fullName to a Boolean shown as Available or Not Available. A null map or a
     * missing key shows Not Available.
     */
    private Map capabilityStatus = null;

    /**
     * Latest timer from scheduleExit, kept so cancelTimer can stop a pending exit.
     */
    private Timer timer = null;

    public LicenseDialogBase(List enabledProductTypes, Map capabilityStatus) {
        this.enabledProductTypes = enabledProductTypes;
        this.capabilityStatus = capabilityStatus;
    }

    /**
     * Returns true only when the user picks the first button. Headless mode, Cancel, closing the
     * window or any exception return false.
     */
    public final boolean showLicenseDialog(List productTypes,
                                     boolean checkProductKeyFile,
                                     boolean hideEnterCapabilitiesAndCheckBoxes,
                                     String message,
                                     boolean isEnabledProductTypes,
                                     boolean restartAfterDialogClosed) {
        // When checkProductKeyFile is true, the file is not checked and licenseFound stays false,
        // so the entry row shows. Otherwise licenseFound is true exactly when the key file exists,
        // and the Reset row shows instead.
        boolean licenseFound = checkProductKeyFile ? false : LicenseDialogBase.hasProductKeyFile();
        try {
            if (GraphicsEnvironment.isHeadless()) return false;

            // The cross-platform look and feel binds clipboard actions to Ctrl, so Command-C,
            // Command-V and Command-X are added to the shared text field input map.
            if (System.getProperty("os.name").startsWith("Mac OS")) {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

                InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");
                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK), "copy-to-clipboard");
                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.META_DOWN_MASK), "paste-from-clipboard");
                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.META_DOWN_MASK), "cut-to-clipboard");
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }

            UIManager.put("OptionPane.font", "arial");

            String okLabel = "OK";
            if (restartAfterDialogClosed) {
                okLabel = "Save & Restart";
            }
            Object[] options = {okLabel, "Cancel"};

            boolean hideEnterCapabilities = hideEnterCapabilitiesAndCheckBoxes;

            JPanel enterCapabilitiesPanel = new JPanel();
            enterCapabilitiesPanel.setLayout(new GridBagLayout());
            if (Utils.isWindows()) {
                enterCapabilitiesPanel.setPreferredSize(new Dimension(400, hideEnterCapabilities ? 40 : 70));
            } else if (Utils.isLinux()) {
                enterCapabilitiesPanel.setPreferredSize(new Dimension(500, hideEnterCapabilities ? 40 : 85));
            } else {
                enterCapabilitiesPanel.setPreferredSize(new Dimension(450, hideEnterCapabilities ? 40 : 75));
            }
            enterCapabilitiesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            JPanel enterCapabilitiesLabelAndTextPanel = new JPanel();
            enterCapabilitiesLabelAndTextPanel.setLayout(new GridBagLayout());
            String productKey = Configuration.getProductKey();
            String maskedProductKey = "";
            // A stored key appears masked beside the label, e.g. " : ABCDXXXXXXXX5678". A blank or
            // null key leaves just "Product Key".
            if (!Utils.isBlankOrNull(productKey)) {
                maskedProductKey = " : " + maskProductKey(productKey);
            }
            enterCapabilitiesLabelAndTextPanel.add(new JLabel("Product Key" + maskedProductKey), createConstraints(0, 0));

            JTextField productKeyField = new JTextField();
            productKeyField.setPreferredSize(new Dimension(300, 20));
            GridBagConstraints gridBagConstraintsForproductKeyField = createConstraints(0, 1);
            gridBagConstraintsForproductKeyField.insets = new Insets(0, 0, 0, 40);
            gridBagConstraintsForproductKeyField.fill = GridBagConstraints.HORIZONTAL;
            enterCapabilitiesLabelAndTextPanel.add(productKeyField, gridBagConstraintsForproductKeyField);
            enterCapabilitiesPanel.add(enterCapabilitiesLabelAndTextPanel, createConstraints(0, 0));

            final JPanel LicenseDlgBasePanel = enterCapabilitiesPanel;
            JPanel resetPanel = new JPanel();
            resetPanel.setLayout(new GridBagLayout());
            JButton resetButton = new JButton("     Reset Product Key     ");
            resetButton.addActionListener(new ResetKeyListener(this, resetPanel, LicenseDlgBasePanel));

            GridBagConstraints resetConstraints = new GridBagConstraints();
            resetConstraints.gridx = 0;
            resetConstraints.gridy = 0;
            resetConstraints.insets = new Insets(0, 10, 0, 50);
            resetButton.setSize(new Dimension(60, 30));
            resetPanel.add(resetButton, resetConstraints);
            // This panel becomes child 1 of the outer panel and shares grid cell 0,0 with child 0,
            // the entry row. The visibility logic below shows one of the two and hides the other.
            enterCapabilitiesPanel.add(resetPanel, createConstraints(0, 0));

            // Reaches the text field by child index (outer child 0, then its child 1). Adding
            // components in another order would break these casts.
            JTextField produtKeyTextField = (JTextField) ((JPanel) enterCapabilitiesPanel.getComponent(0)).getComponent(1);
            JPanel resetKeyPanel = (JPanel) LicenseDlgBasePanel.getComponent(1);
            JPanel enterCapabilityCheckboxes = null;
            if (!Configuration.isTFCModeEnabled()) {
                enterCapabilityCheckboxes = buildCapabilitiesPanel(isEnabledProductTypes);
            }
            // Either the whole key panel is hidden, or it shows the entry row when no key file was
            // found and the Reset row when one was.
            if (hideEnterCapabilitiesAndCheckBoxes) {
                LicenseDlgBasePanel.setVisible(false);
            } else {
                ((JPanel) LicenseDlgBasePanel.getComponent(0)).setVisible(!licenseFound);
                resetKeyPanel.setVisible(licenseFound);
            }
            JPanel messagePanel = new JPanel();
            boolean messageFound = false;
            if (!Utils.isBlankOrNull(message)) {
                messageFound = true;
                // A message containing http anywhere is cut after its first period, so "Key
                // expired. See the http page" becomes "Key expired.". A message with no period
                // becomes empty.
                if (message.indexOf("http") != -1) message = message.substring(0, message.indexOf(".") + 1);
                messagePanel.setLayout(new GridBagLayout());
                // Line breaks are dropped and each "|" becomes an HTML break, so "One|Two" renders
                // as two centred red lines.
                messagePanel.add(new JLabel("<html><div style='text-align: center;color:red;'>" + message.replace("\n", "").replace("|", "<br/>") + "</div></html>"));
            }
            messagePanel.setVisible(messageFound);
            JPanel panel = messagePanel;

            // This is passed as the message type: 0 is JOptionPane.ERROR_MESSAGE and 1 is
            // INFORMATION_MESSAGE, so it only picks the icon.
            int optionType = 0;
            if (isEnabledProductTypes) {
                optionType = 1;
            }
            Object[] dialogComponents = {enterCapabilityCheckboxes, panel, LicenseDlgBasePanel};
            String productName = Configuration.isTFCModeEnabled() ? "TFC Engine" : (Configuration.isSahiPlaybackOnlyEnabled() ? "Sahi Pro Runner" : "Sahi Pro");
            int ret = JOptionPane.showOptionDialog(null, dialogComponents, "    " + productName, JOptionPane.YES_NO_OPTION, optionType, null, options, "Not Available");

            // Cancel returns 1 and closing the window returns CLOSED_OPTION (-1). Both leave
            // without calling the hook or restarting.
            if (ret != 0) return false;

            new ArrayList(productTypes.size());

            // Passes the raw field text, which is empty if nothing was typed.
            onStatusChanged(produtKeyTextField.getText());

            if (restartAfterDialogClosed) {
                RestartRaltaFen.restartSahiUsingBatchFile();
            }
            return true;
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Called with the typed key after the user accepts. It does nothing here, and a subclass can
     * override it because it is not final.
     */
    public void onStatusChanged(String productKey) {
    }

    /**
     * True exactly when the configured path exists, whether as a file or a directory.
     */
    public static boolean hasProductKeyFile() {
        String productKeyFilePath = Configuration.productKeyFilePath();
        File file = new File(productKeyFilePath);
        if (file.exists()) return true;

        return false;
    }

    /**
     * Row 0 holds the header, rows from 1 hold one row per available type, and the remaining types
     * follow as disabled rows. Column 0 holds the checkbox and column 1 the status.
     */
    private JPanel buildCapabilitiesPanel(boolean isEnabledProductTypes) {
        capabilities = Configuration.getAvailableProductTypes();

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            panel.setPreferredSize(new Dimension(400, 150));
        } else {
            panel.setPreferredSize(new Dimension(450, 155));
        }
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JLabel capabilityHeader = new JLabel("Sahi Pro Capabilities Enabled");
        GridBagConstraints gbc = createConstraints(0, 0);
        gbc.gridwidth = 20;
        gbc.insets = new Insets(5, 20, 5, 5);
        panel.add(capabilityHeader, gbc);

        for (int i = 0; i < capabilities.size(); i++) {
            SahiProductType capabilityName = (SahiProductType) capabilities.get(i);
            String capability = capabilityName.capabilityName;
            JCheckBox checkBox = new JCheckBox(capability);
            gbc = createConstraints(0, i + 1);
            gbc.insets = new Insets(0, -50, 0, 100);
            checkBox.setSelected(true);
            panel.add(checkBox, gbc);

            JLabel status = new JLabel();
            boolean availableCapability = Configuration.isCapabilityEnabled(capability);

            // In this mode the status comes from the configuration and the tick from
            // enabledProductTypes. In the other mode the status comes from capabilityStatus and
            // the tick from the configuration.
            if (isEnabledProductTypes) {
                status.setText(availableCapability ? "Available" : "Not Available");
                if (!enabledProductTypes.contains(capabilityName))
                    checkBox.setSelected(false);
            } else {
                if (capabilityStatus != null && capabilityStatus.containsKey(capabilityName.fullName)) {
                    status.setText((Boolean) capabilityStatus.get(capabilityName.fullName) ? "Available" : "Not Available");
                } else {
                    status.setText("Not Available");
                }

                if (!availableCapability) {
                    checkBox.setSelected(false);
                }
            }
            gbc = createConstraints(1, i + 1);
            gbc.insets = new Insets(0, 50, 0, 0);
            panel.add(status, gbc);

            // The listener lower-cases this again and replaces spaces to build the property key.
            String key = capability.toLowerCase();
            checkBox.addActionListener(new CapabilityToggleListener(this, key));
        }

        // Types not returned as available get a disabled checkbox with no listener and the label
        // Not Installed. TFC_WEB is left out unless TFC mode is on.
        Collection allTypes = SahiProductType.getAll();
        allTypes.removeAll(capabilities);
        if (!Configuration.isTFCModeEnabled()) {
            allTypes.remove(SahiProductType.TFC_WEB);
        }
        // With three available types, they fill rows 1 to 3, and the first uninstalled type goes
        // in row 4.
        int i = capabilities.size() + 1;
        for (Iterator iterator = allTypes.iterator(); iterator.hasNext(); ) {
            SahiProductType nonAvailableCapabilityName = (SahiProductType) iterator.next();
            String notAvailableCapability = nonAvailableCapabilityName.capabilityName;
            JCheckBox checkBox = new JCheckBox(notAvailableCapability);
            gbc = createConstraints(0, i);
            gbc.insets = new Insets(0, -50, 0, 100);
            checkBox.setEnabled(false);
            panel.add(checkBox, gbc);
            JLabel status = new JLabel();
            status.setText("Not Installed");
            gbc = createConstraints(1, i);
            gbc.insets = new Insets(0, 50, 0, 0);
            panel.add(status, gbc);
            i++;
        }
        return panel;
    }

    /**
     * Keeps the first four and last four characters and puts X in between, so "ABCD1234EFGH5678"
     * becomes "ABCDXXXXXXXX5678". Keys of eight characters or fewer come back unchanged.
     */
    private static String maskProductKey(String productKey) {
        String maskedProductKey = "";
        for (int i = 0; i < productKey.length(); i++) {
            if (i >= 4 && i <= productKey.length() - 5) {
                maskedProductKey += "X";
            } else {
                maskedProductKey += productKey.charAt(i);
            }
        }
        return maskedProductKey;
    }

    /**
     * weighty 1 on every row splits spare height evenly. Callers override insets, fill or
     * gridwidth afterwards.
     */
    private static GridBagConstraints createConstraints(int gridx, int gridy) {
        GridBagConstraints panelGridBagConstraints = new GridBagConstraints();
        panelGridBagConstraints.gridx = gridx;
        panelGridBagConstraints.gridy = gridy;
        panelGridBagConstraints.gridwidth = 1;
        panelGridBagConstraints.gridheight = 1;
        panelGridBagConstraints.fill = GridBagConstraints.BOTH;
        panelGridBagConstraints.weighty = 1;
        return panelGridBagConstraints;
    }

    /**
     * purge drops the cancelled task, and exceptions are swallowed.
     */
    public final void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each call makes a new Timer and overwrites the field, so cancelTimer reaches only the latest
     * one. delay is in milliseconds.
     */
    public final Timer scheduleExit(long delay) {
        this.timer = new Timer();
        this.timer.schedule(new ExitTask(this), delay);
        return this.timer;
    }
}

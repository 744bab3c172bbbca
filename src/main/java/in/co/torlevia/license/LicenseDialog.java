/*
 * Shows a modal Swing option dialog listing the product capabilities with their availability, plus
 * either a product-key entry field or a reset button. showLicenseDialog sets the look and feel,
 * builds the key panel and the capability panel, then blocks in JOptionPane until the user picks
 * an option. Choosing OK prints the typed key in masked form. Check boxes and the reset button
 * hand this dialog to CapabilityToggleListener and ResetKeyListener. scheduleExit starts a
 * java.util.Timer that runs ExitTask after a delay, and cancelTimer stops it.
 */
package in.co.torlevia.license;

import in.co.torlevia.SahiProductType;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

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

public class LicenseDialog {

  /**
   * Holds the timer from the latest scheduleExit call so cancelTimer can stop it. It is null until
   * then.
   */
  private Timer timer = null;
  private List capabilities = new ArrayList();
  private List lockedItems = new ArrayList();
  /**
   * Maps product full names to Boolean availability. When it is null, every capability shows "Not
   * Available".
   */
  private Map availabilityMap = null;

  public LicenseDialog(List lockedItems, Map availabilityStatus) {
    this.lockedItems = lockedItems;
    this.availabilityMap = availabilityStatus;
  }

  public static boolean hasProductKeyFile() {
    String keyFilePath = Configuration.productKeyFilePath();
    File keyFile = new File(keyFilePath);
    return keyFile.exists() ? true :false;
  }


  /**
   * Returns true only when a display is available and the user picks OK. It returns false when
   * headless, on Cancel or closing the dialog, or when setup throws, after printing the stack
   * trace. With suppressVerificationStep the key file counts as absent, so the entry field is
   * shown.
   */
  public final boolean showLicenseDialog(final List additionalLockedItems, final boolean suppressVerificationStep, boolean example) {

    boolean licenseKeyFileExists = suppressVerificationStep ? false : hasProductKeyFile();
    final boolean finalExample = example;
    try {
      if (!GraphicsEnvironment.isHeadless()) {
        // On macOS the cross-platform look and feel is used, and Command-key copy, paste and cut
        // are added to the text-field input map.
        if (System.getProperty("os.name").startsWith("Mac OS")) {
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
          InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");
          im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "copy-to-clipboard");
          im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "paste-from-clipboard");
          im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "cut-to-clipboard");
        } else {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        UIManager.put("OptionPane.font", "arial");

        String[] options = new String[]{"OK", "Cancel"};

        final LicenseDialog licenseDialog = this;
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        // The height is 40 whenever example is set, since the key panel is hidden in that mode.
        // Otherwise it depends on the operating system.
        if (Utils.isWindows())
          mainPanel.setPreferredSize(new Dimension(400, finalExample ? 40 : 70));
        else if (Utils.isLinux())
          mainPanel.setPreferredSize(new Dimension(500, finalExample ? 40 : 85));
        else
          mainPanel.setPreferredSize(new Dimension(450, finalExample ? 40 : 75));

        JPanel emailPanel = new JPanel();
        emailPanel.setLayout(new GridBagLayout());

        final JPanel mainPanelFinal = mainPanel;

        emailPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        String productKey = Configuration.getProductKey();
        // An existing key is shown masked next to the label, for example " : ABCDXXXXXXXX5678".
        String productKeyText = Utils.isBlankOrNull(productKey) ? "" : " : " + maskProductKey(productKey);
        JLabel emailLabel = new JLabel("Product Key" + productKeyText);
        emailPanel.add(emailLabel, gridBagConstraints(0, 0));
        JTextField email = new JTextField();

        emailPanel.add(email, gridBagConstraints(0, 1));

        mainPanel.add(emailPanel, gridBagConstraints(0, 0));

        JPanel refreshKeyPanel = new JPanel();
        refreshKeyPanel.setLayout(new GridBagLayout());

        JButton resetProductKeyButton = new JButton("     Reset Product Key     ");
        resetProductKeyButton.addActionListener(new ResetKeyListener(licenseDialog, refreshKeyPanel, mainPanelFinal));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 50);

        resetProductKeyButton.setSize(new Dimension(60, 30));
        refreshKeyPanel.add(resetProductKeyButton, gridBagConstraints);
        // refreshKeyPanel becomes mainPanel's second child, at index 1, even though both panels
        // are given grid cell (0,0).
        mainPanel.add(refreshKeyPanel, gridBagConstraints(0, 0));

        // Components are fetched back by index: the text field is child 1 of emailPanel, after its
        // label, and refreshKeyPanel is child 1 of mainPanel. Changing the add order breaks these
        // casts.
        emailPanel = (JPanel) mainPanel.getComponent(0);
        JTextField emailField = (JTextField) emailPanel.getComponent(1);

        refreshKeyPanel = (JPanel) mainPanelFinal.getComponent(1);

        JPanel panelWithCheckBoxes = buildCapabilityPanel();

        // Without a key file the entry field is shown, otherwise only the reset button
        if (!finalExample) {
          emailPanel.setVisible(!licenseKeyFileExists);
          refreshKeyPanel.setVisible(licenseKeyFileExists);
        } else {
          mainPanelFinal.setVisible(false);
        }

        // The message array stacks the capability panel, a blank spacer line and the key panel.
        // The result is 0 for "OK", 1 for "Cancel" and -1 when the window is closed, so anything
        // but 0 counts as a refusal.
        int option = JOptionPane.showOptionDialog(null, new Object[]{ panelWithCheckBoxes, "", mainPanelFinal }, "    " +
          (Configuration.isSahiPlaybackOnlyEnabled() ? "Sahi Pro Runner" : "Sahi Pro"), JOptionPane.YES_NO_OPTION,
          JOptionPane.ERROR_MESSAGE, null, options, "Not Available");

        if (option != 0) {
          return false;
        }

        // This changes the caller's list, removing every item already held in this dialog's
        // lockedItems.
        additionalLockedItems.removeAll(lockedItems);
        List remainingLockedItems = new ArrayList(additionalLockedItems.size());

        // The entered text is read after the dialog closes and only printed, masked.
        String email1 = emailField.getText();
        logProductKey(email1);
       return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Adds one row per available product type below a header at row 0. Row i+1 holds a check box in
   * column 0 and an availability label in column 1. A box starts selected unless Configuration
   * reports its capability disabled. Its listener receives the lower-cased capability name.
   */
  private JPanel buildCapabilityPanel() {
    capabilities = Configuration.getAvailableProductTypes();
    JPanel panelWithCheckBoxes = new JPanel();
    panelWithCheckBoxes.setLayout(new GridBagLayout());

    String os = System.getProperty("os.name").toLowerCase();
    if (os.startsWith("windows"))
      panelWithCheckBoxes.setPreferredSize(new Dimension(400, 100));
    else
      panelWithCheckBoxes.setPreferredSize(new Dimension(450, 120));
    panelWithCheckBoxes.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    JLabel checkBoxHeader = new JLabel("Sahi Pro Capabilities Enabled");
    GridBagConstraints headerConstraints = gridBagConstraints(0, 0);
    int topSpace = capabilities.size() + 1;
    headerConstraints.insets = new Insets(5, 120, 5, 5);
    panelWithCheckBoxes.add(checkBoxHeader, headerConstraints);

    for (int i = 0; i < capabilities.size(); i++) {
      SahiProductType sahiProductType = (SahiProductType) capabilities.get(i);
      String capabilityName = sahiProductType.capabilityName;

      JCheckBox box = new JCheckBox(capabilityName);
      GridBagConstraints checkBoxConstraints = gridBagConstraints(0, i + 1);
      checkBoxConstraints.insets = new Insets(0, 50, 0, 100);
      box.setSelected(true);
      panelWithCheckBoxes.add(box, checkBoxConstraints);

      JLabel textLabel = new JLabel();
      if (availabilityMap != null && availabilityMap.containsKey(sahiProductType.fullName)) {
        textLabel.setText((((Boolean) availabilityMap.get(sahiProductType.fullName)).booleanValue()) ? "Available" : "Not Available");
      } else {
        textLabel.setText("Not Available");
      }

      GridBagConstraints textlabelConstraints = gridBagConstraints(1, i + 1);
      textlabelConstraints.insets = new Insets(0, 0, 0, 50);
      panelWithCheckBoxes.add(textLabel, textlabelConstraints);

      String productName = capabilityName.toLowerCase();

      if(!Configuration.isCapabilityEnabled(capabilityName)){
        box.setSelected(false);
      }

      box.addActionListener(new CapabilityToggleListener(this, productName));
    }

    return panelWithCheckBoxes;
  }

  /**
   * Keeps the first four and last four characters and puts X in between. "ABCD1234EFGH5678"
   * becomes "ABCDXXXXXXXX5678". Keys of eight characters or fewer come back unchanged, because the
   * masked range is empty.
   */
  private static String maskProductKey(String productKey) {
    String backend = "";
    for(int i = 0; i<productKey.length();i++){
      if(i>=4 && i<=productKey.length()-5){
        backend += "X";
      }else{
        backend += productKey.charAt(i);
      }
    }
    return backend;
  }

  /**
   * Column 0 is anchored west with weight 0.1 and no left inset. Any other column is anchored east
   * with weight 1.0 and no right inset, so it takes most of the extra width. Both fill
   * horizontally.
   */
  private static GridBagConstraints gridBagConstraints(int x, int y) {
    Insets leftInset = new Insets(5, 0, 5, 5);
    Insets rightInset = new Insets(5, 5, 5, 0);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = x;
    gridBagConstraints.gridy = y;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.anchor = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = (x == 0) ? leftInset : rightInset;
    gridBagConstraints.weightx = (x == 0) ? 0.1 : 1.0;
    gridBagConstraints.weighty = 1.0;
    return gridBagConstraints;
  }

  /**
   * Prints the argument masked by maskProductKey, or the word null when it is null.
   */
  public void logProductKey(String failMessage) {
      System.out.println("Product Key = "+(failMessage == null ? null : maskProductKey(failMessage)));
  }

  /**
   * cancel stops any pending run and purge drops cancelled tasks from the queue. Exceptions are
   * ignored.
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
   * Each call replaces the field with a new timer, so cancelTimer acts only on the one from the
   * most recent call.
   */
  public final Timer scheduleExit(long delay) {
    timer = new Timer();
    timer.schedule(new ExitTask(this), delay);
    return timer;
  }
}

/*
 * Handles the Reset Product Key button. It hides the reset row and shows the main panel's first
 * child, the key entry row, so a new key can be typed.
 */
package in.co.torlevia.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

final class ResetKeyListener implements ActionListener {
    private JPanel resetPanel;
    private JPanel mainPanel;

    ResetKeyListener(LicenseDialogBase dialog, JPanel resetPanel, JPanel mainPanel) {
        this.resetPanel = resetPanel;
        this.mainPanel = mainPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        resetPanel.setVisible(false);
        ((JPanel) mainPanel.getComponent(0)).setVisible(true);
    }
}

package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A help line with a Help button. The line shows the tip of the component under the mouse, and
 * the button asks the provider for the full help.
 */
public class HelpPanel extends JPanel {

    private final HelpProvider provider;
    private final JLabel helpLine;
    private final JButton helpButton;

    public HelpPanel(HelpProvider provider) {
        this.provider = provider;
        setLayout(new BorderLayout());

        helpLine = new JLabel(" ");
        helpLine.setFont(Fonts.Small);
        add(helpLine, BorderLayout.CENTER);

        helpButton = new ButtonsIcons().getIconTextButton("Help", ButtonsIcons.HelpIconName);
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HelpPanel.this.provider.provideHelp();
            }
        });
        add(helpButton, BorderLayout.EAST);
    }

    /**
     * Sets the component's tool tip, and shows the same text on the help line while the mouse is
     * over the component.
     */
    public void setToolTipText(final JComponent component, final String tip) {
        component.setToolTipText(tip);
        component.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                UiLayoutUtilities.update(helpLine, component.getToolTipText());
            }

            public void mouseExited(MouseEvent e) {
                UiLayoutUtilities.update(helpLine, " ");
            }
        });
    }
}

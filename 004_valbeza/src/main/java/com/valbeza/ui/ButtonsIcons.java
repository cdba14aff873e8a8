package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.OS;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This class allows clients to create panels containing Ok, Cancel, and Help buttons, with optional icons.
 * It keeps track of loaded icons so they can be reused.
 */
public final class ButtonsIcons {

    public static final String AdvancedIconName   = "advanced-valbeza.png";
    public static final String AddIconName        = "add-valbeza.png";
    public static final String EditIconName       = "edit-valbeza.png";
    public static final String DeleteIconName     = "del-valbeza.png";
    public static final String UpIconName         = "up-valbeza.png";
    public static final String DownIconName       = "down-valbeza.png";
    public static final String ResetIconName      = "reset-valbeza.png";
    public static final String BrowseIconName     = "browse-valbeza.png";
    public static final String Help2IconName      = "help2-valbeza.png";

    public static final String YesButtonName   = "yes-valbeza.png";
    public static final String NoButtonName    = "no-valbeza.png";
    public static final String ExitIconName    = "exit-valbeza.png";

    public static final String OkIconName      = "ok-valbeza.png";
    public static final String CancelIconName  = "cancel-valbeza.png";
    public static final String HelpIconName    = "help-valbeza.png";

    public static final String PreviousIconName = "back-jexpress.png";
    public static final String NextIconName     = "forward-jexpress.png";

    public static final String InstallIconName  = "install-jexpress.png";
    public static final String FinishedIconName = "ok-jexpress.png";
    public static final String QuitIconName     = "cancel-jexpress.png";

    public static final String OkButtonName     = "OkButton";
    public static final String CancelButtonName = "CancelButton";
    public static final String HelpButtonName   = "HelpButton";

    // Log file; debugging turns on extra output to the console.
    private static final String LogFilename = "buttonsicons";
    private static final Log log = new Log(LogFilename);
    private static final boolean debugging = false;

    // Caches icons by filename so we don't have to reload them.
    private Map icons;

    // This is used to support Macs, because they put Cancel first rather than sequenced.
    private int totalButtons;
    // When false, getIcon finds no icons, so every button shows its text only.
    private boolean showIcons;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;

    /**
     * Replaces okButton and cancelButton, so the getters return the buttons of the latest panel.
     * The order is OK then Cancel, except on Mac OS X, where it is Cancel then OK.
     */
    public final JPanel getOkCancelPanel(String okButtonText,
                                         String okButtonTip,
                                         String cancelButtonText,
                                         String cancelButtonTip) {

        Box buttonBox = Box.createHorizontalBox();

        String alignment = "Center";
        JButton firstButton;
        JButton secondButton;

        // Used to adjust the order of the buttons for the Mac.
        totalButtons = 2;

        // Both buttons must exist before getFirstButton and getSecondButton run, because those
        // read the fields.
        okButton     = getButton(okButtonText, OkIconName, OkButtonName, okButtonTip);
        cancelButton = getButton(cancelButtonText, CancelIconName, CancelButtonName, cancelButtonTip);

        buttonBox.add(Box.createHorizontalGlue(), alignment);

        firstButton = getFirstButton();
        buttonBox.add(firstButton);
        // A fixed 75-pixel gap between buttons.
        buttonBox.add(Box.createHorizontalStrut(75));

        secondButton = getSecondButton();
        buttonBox.add(secondButton);

        JPanel panel = new JPanel();
        panel.add(buttonBox);

        return panel;
    }

    public final JPanel getOkPanel(String okButtonText,
                                   String okButtonTip) {

        Box buttonBox = Box.createHorizontalBox();

        String alignment = "Center";

        // Used to adjust the order of the buttons for the Mac.
        totalButtons = 1;

        // Only okButton is replaced. The Cancel and Help getters keep returning buttons from
        // earlier panels, or null.
        okButton = getIconTextButton(okButtonText, OkIconName);
        okButton.setName(OkButtonName);

        buttonBox.add(Box.createHorizontalGlue(), alignment);
        buttonBox.add(okButton);

        if ((okButtonTip != null) && (okButtonTip.length() > 0)) {
            okButton.setToolTipText(okButtonTip);
        }

        JPanel panel = new JPanel();
        panel.add(buttonBox);

        return panel;
    }

    public final JPanel getOkCancelHelpPanel(String okButtonText,
                                             String okButtonTip,
                                             String cancelButtonText,
                                             String cancelButtonTip,
                                             String helpButtonText,
                                             String helpButtonTip) {

        Box buttonBox = Box.createHorizontalBox();

        String alignment = "Center";
        JButton firstButton;
        JButton secondButton;
        JButton thirdButton;

        // Used to adjust the order of the buttons for the Mac.
        totalButtons = 3;

        okButton     = getButton(okButtonText, OkIconName, OkButtonName, okButtonTip);
        cancelButton = getButton(cancelButtonText, CancelIconName, CancelButtonName, cancelButtonTip);

        // On Mac OS X the Help button shows only an icon, with no button name and no tooltip.
        if (OS.isMacOsX()) {
            helpButton = getIconButton(helpButtonText, Help2IconName);
        } else {
            helpButton = getButton(helpButtonText, Help2IconName, HelpButtonName, helpButtonTip);
        }

        buttonBox.add(Box.createHorizontalGlue(), alignment);

        // On Mac OS X the order is Help, Cancel, OK. Elsewhere it is OK, Cancel, Help.
        firstButton = getFirstButton();
        buttonBox.add(firstButton);

        // a wider gap after the first button on the Mac
        if (OS.isMacOsX()) {
            buttonBox.add(Box.createHorizontalStrut(150));
        } else {
            buttonBox.add(Box.createHorizontalStrut(75));
        }

        secondButton = getSecondButton();
        buttonBox.add(secondButton);

        buttonBox.add(Box.createHorizontalStrut(75));

        thirdButton = getThirdButton();
        buttonBox.add(thirdButton);

        JPanel panel = new JPanel();
        panel.add(buttonBox);

        return panel;
    }

    public final void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    /**
     * Clients can use these buttons to disable interaction, for example during a long running task.
     * @return JButton the most recent OK button.
     */
    public final JButton getOkButton() {
        return okButton;
    }

    /**
     * Clients can use these buttons to disable interaction, for example during a long running task.
     * @return JButton the most recent Cancel button.
     */
    public final JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Clients can use these buttons to disable interaction, for example during a long running task.
     * @return JButton the most recent Help button.
     */
    public final JButton getHelpButton() {
        return helpButton;
    }

    public final JButton getIconButton(String text, String iconName) {

        JButton button;
        String label;
        ImageIcon icon;

        label = text + ':' + iconName;

        icon = getIcon(iconName);
        if (icon != null) {
            // When the icon is found, the text is not shown at all.
            button = new JButton(icon);
        } else {
            // if the icon doesn't exist, just show the text
            button = new JButton(text);
        }

        return button;
    }

    public final JButton getIconTextButton(String text, String iconName) {

        JButton button;
        String label;
        ImageIcon icon;

        label = text + ':' + iconName;

        icon = getIcon(iconName);
        if (icon != null) {
            button = new JButton(text, icon);
        } else {
            // if the icon doesn't exist, just show the text
            button = new JButton(text);
        }

        return button;
    }

    /**
     * Get an icon for the button client. The icon will be located either
     * as a file, as an image, or as a resource, or not at all and just
     * use a simple text button instead.
     *
     * @param iconName name of the icon to load (no relative path info)
     */
    public final ImageIcon getIcon(String iconName) {

        // Lookup order is cache, file, LangUtilities image, then classpath resource. The first
        // valid icon wins and is cached under iconName. Returns null if none is found, which makes
        // callers fall back to text buttons.
        ImageIcon icon = null;
        if (!showIcons) {
            return null;
        }

        icon = (ImageIcon)icons.get(iconName);

        if (icon == null) {
            log(iconName + " not in cache");
            icon = getIconAsFile(iconName);
        }

        if (icon == null) {
            icon = getIconAsImage(iconName);
        }

        if (icon == null) {
            icon = getIconAsResource(iconName);
        }

        if (icon == null) {
            log(iconName + " not found");
        }

        return icon;
    }

    private final ImageIcon getIconAsResource(String iconName) {
        ImageIcon icon = (ImageIcon)icons.get(iconName);
        if (icon == null) {

            String resourceName;
            // A leading slash makes the lookup start at the classpath root rather than this
            // class's package.
            if (iconName.startsWith("/")) {
                resourceName = iconName;
            } else {
                resourceName = '/' + iconName;
            }

            URL iconURL = getClass().getResource(resourceName);
            if (iconURL != null) {
                ImageIcon possibleIcon = new ImageIcon(iconURL);
                if (imageOk(possibleIcon, iconName)) {
                    icon = possibleIcon;
                    log("got image icon " + iconName + " as a resource: " + resourceName);
                    icons.put(iconName, icon);
                } else {
                    log("unable to get image " + iconName + " as resource: " + resourceName);
                }
            } else {
                log("unable to get url for " + resourceName);
            }
        }
        return icon;
    }

    private final ImageIcon getIconAsFile(String iconName) {

        ImageIcon icon = (ImageIcon)icons.get(iconName);;

        // is the iconName a filename (with a full path or assumed to be in the icons folder)?
        if (icon == null) {
            try {
                File file = new File(iconName);
                // A relative name is tried against the working directory first, then in the
                // "icons" subdirectory.
                if (!file.exists()) {
                    // check for the icon in the icons folder
                    file = new File("icons", iconName);
                }
                // An ImageIcon built from a missing or unreadable file does not throw. It reports
                // a size of -1, which imageOk rejects.
                ImageIcon possibleIcon = new ImageIcon(file.getPath());
                if (imageOk(possibleIcon, file.getPath())) {
                    icon = possibleIcon;
                    log("got " + iconName + " as a file: " + file.getPath());
                    icons.put(iconName, icon);
                } else {
                    log("unable to get " + iconName + " as a file: " + file.getPath());
                }
            } catch (Exception e) {
                log(e);
            }
        }

        return icon;
    }

    private final ImageIcon getIconAsImage(String iconName) {
        ImageIcon icon = (ImageIcon)icons.get(iconName);;
        if (icon == null) {
            try {
                ImageIcon possibleIcon = LangUtilities.getImageIcon(iconName, "");
                if (imageOk(possibleIcon, iconName)) {
                    icon = possibleIcon;
                    log("got " + iconName + " as an image");
                    icons.put(iconName, icon);
                } else {
                    log("unable to get " + iconName + " as an image");
                }
            } catch (Exception e) {
                log("Error: Unable to getImageIcon " + iconName);
                log(e);
            }
        }
        return icon;
    }

    /**
     * Failed loads are detected here: an icon is accepted only if it is non-null with positive
     * width and height.
     */
    private final boolean imageOk(ImageIcon icon, String iconName) {
        boolean ok = true;
        if (icon == null) {
            ok = false;
            log("image icon " + iconName + " is null");
        } else if ( (icon.getIconWidth() <= 0) ||
                    (icon.getIconHeight() <= 0) ) {
            String width = String.valueOf(icon.getIconWidth());
            String height = String.valueOf(icon.getIconHeight());
            ok = false;
            log("image icon " + iconName + " size: " + width + " x " + height);
        }
        return ok;
    }

    /**
     * Positions depend on totalButtons, which the panel builder must set before calling this.
     */
    private final JButton getFirstButton() {
        JButton firstButton;
        if (OS.isMacOsX()) {
            if (totalButtons == 2) {
                // first Cancel, then OK
                firstButton = cancelButton;
            } else if (totalButtons == 3) {
                // first Help, then Cancel, then OK
                firstButton = helpButton;
            } else {
                firstButton = okButton;
            }
        } else {
            firstButton = okButton;
        }
        return firstButton;
    }

    private final JButton getSecondButton() {
        JButton secondButton;
        if (OS.isMacOsX()) {
            if (totalButtons == 2) {
                // first Cancel, then OK
                secondButton = okButton;
            } else if (totalButtons == 3) {
                // first Help, then Cancel, then OK
                secondButton = cancelButton;
            } else {
                secondButton = cancelButton;
            }
        } else {
            secondButton = cancelButton;
        }
        return secondButton;
    }

    /**
     * Only used by the three-button panel.
     */
    private final JButton getThirdButton() {
        JButton thirdButton;
        if (OS.isMacOsX()) {
            thirdButton = okButton;
        } else {
            thirdButton = helpButton;
        }
        return thirdButton;
    }

    private final JButton getButton(String text,
                                    String icon,
                                    String buttonName,
                                    String toolTip) {

        JButton button;

        button = getIconTextButton(text, icon);
        button.setName(buttonName);

        if ((toolTip != null) && (toolTip.length() > 0)) {
            button.setToolTipText(toolTip);
        }

        return button;
    }

    private final void log(String s) {
        log.write(s);
        debug(s);
    }

    private final void log(Exception e) {
        log.write(e);
    }

    private final void debug(String s) {
        if (debugging) {
            System.out.println(s);
        }
    }

    /**
     * The button getters return null until a panel has been built.
     */
    private final void init() {
        icons = new Hashtable();
        totalButtons = 1;
        showIcons = true;
        okButton = null;
        cancelButton = null;
        helpButton = null;
    }

    public ButtonsIcons() {
        init();
    }
}

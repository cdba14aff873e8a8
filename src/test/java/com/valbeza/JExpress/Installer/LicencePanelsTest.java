/*
 * Runs the licence panels inside a real install through JExpressInstallerTest, inserting
 * GetCredentialsPanel, GetProxyPanel, VerifyLicensePanel and BuyLicensePanel through the
 * custom*WizardPanelClass properties, where several space-separated class names are allowed.
 * SaveTry, placed after them, prints the proxy settings and saves the licence info through
 * SaveLicenseInfoPanel. The tests can then read results from the child's output, from
 * JExpress/copycheq.control or from installer.log. Each test fills fields through -Dtexts and
 * answers dialogs through the driver.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence-service panels as custom panels of the installer, driven in a child JVM by
 * InstallerDriver; the licence service's stand-in refuses every check.
 */
class LicencePanelsTest {
    @TempDir Path tmp;
    JExpressInstallerTest run = new JExpressInstallerTest();
    PropertyList control;

    /**
     * Package prefix for the licence panel class names.
     */
    static final String Panels = "com.valbeza.JExpress.Installer.";

    /** Behind the check: prints the proxy settings, then saves the licence info as the panel does. */
    public static class SaveTry extends WizardPanel {
        public SaveTry(PropertyList properties) {
            super(properties);
        }

        public void enter() {
            // Printed as key=value lines in this order, which the proxy test matches as a single
            // block.
            for (String key : List.of("proxyHost", "proxyPort", "proxyType", "proxyUserName")) {
                System.out.println(key + "=" + getPropertyList().getProperty(key));
            }
            // Hands the same property list to SaveLicenseInfoPanel, so it saves whatever the
            // earlier panels set.
            new SaveLicenseInfoPanel(getPropertyList()).enter();
        }

        public String getName() {
            return "SaveTry";
        }
    }

    @BeforeEach
    void layOut() throws Exception {
        run.tmp = tmp;
        control = run.layOut();
        control.setProperty("multipleFileGroups", "false");
    }

    @Test
    void theCredentialsPanelRefusesAnEmptyFieldAndKeepsBoth() throws Exception {
        control.setProperty("customAfterWelcomeWizardPanelClass", Panels + "GetCredentialsPanel");
        control.setProperty("customAfterInstallWizardPanelClass", SaveTry.class.getName());
        // The leading empty entry leaves one field empty on the first Next, which must be refused
        // exactly once; the later entries fill the fields that are still empty.
        run.options.add("-Dtexts=,A-1234,me@example.com");
        assertEquals(0, run.install(control, "Next,I Agree,Install,Finished", "OK"));
        assertEquals(1, run.out.split("Please enter the licence contact and id code.").length - 1, run.out);
        assertEquals(List.of("WelcomePanel", "GetCredentialsPanel", "LicensePanel"), run.shown.subList(0, 3));
        PropertyList saved = new PropertyList();
        // SaveTry's save writes the credentials into this file in the install folder.
        saved.load(run.dest.resolve("JExpress/copycheq.control").toFile());
        assertEquals("me@example.com", saved.getProperty("licensePrimaryContact"));
        assertEquals("A-1234", saved.getProperty("licenseIdCode"));
    }

    @Test
    void theProxyPanelTakesHostPortTypeAndUser() throws Exception {
        Files.createDirectories(run.dest.resolve("JExpress"));
        // Existing update.control in the install folder supplies the port, type and user name.
        Files.writeString(run.dest.resolve("JExpress/update.control"), "proxyType=socks\nproxyUserName=tester\nproxyPort=1080\n");
        control.setProperty("customAfterDirectoryWizardPanelClass", Panels + "GetProxyPanel " + SaveTry.class.getName());
        // the proxy host, first left empty; the rest comes from update.control
        run.options.add("-Dtexts=,proxy.test");
        assertEquals(0, run.install(control, "Next,I Agree,Install,Finished", "Yes,OK"));
        assertTrue(run.out.contains("dialog: Please enter the proxy host."), run.out);
        assertTrue(run.out.contains("proxyHost=proxy.test\nproxyPort=1080\nproxyType=socks\nproxyUserName=tester\n"), run.out);
    }

    @Test
    void aRefusedLicenceIsShownAndTheInstallGoesNoFurther() throws Exception {
        control.setProperty("customAfterWelcomeWizardPanelClass", Panels + "GetCredentialsPanel " + Panels + "VerifyLicensePanel " + Panels + "BuyLicensePanel");
        // After two clicks the driver presses Cancel instead of any further button.
        run.options.addAll(List.of("-Dtexts=me@example.com,A-1234", "-Dclicks=2"));
        run.install(control, "Next,I Agree,Install,Finished", "OK,Yes");
        assertTrue(run.out.contains("dialog: Licence error | License refused"), run.out);
        // After the refusal the wizard goes back to GetCredentialsPanel rather than on to
        // BuyLicensePanel.
        assertEquals(List.of("WelcomePanel", "GetCredentialsPanel", "VerifyLicensePanel", "GetCredentialsPanel"), run.shown);
        assertFalse(Files.exists(run.dest));
    }

    @Test
    void theBuyPanelShowsTheLicenceErrorAndThePurchaseAddress() throws Exception {
        control.setProperty("customAfterWelcomeWizardPanelClass", Panels + "BuyLicensePanel");
        // The panel rewords this message and keeps the web address after a <p> </p> break.
        control.setProperty("licenseError", "Too many other computers using license. Buy more at https://shop.example.com/buy");
        // Emptied first so the panel's text can be read from it after the run.
        Files.writeString(run.folder.resolve("installer.log"), "");
        run.install(control, "Next,OK", "OK");
        String log = Files.readString(run.folder.resolve("installer.log"));
        assertTrue(log.contains("Too many computers are using this licence. To buy a licence for Sample App, visit the web site.<p> </p>https://shop.example.com/buy"), log);
        assertEquals(List.of("WelcomePanel", "BuyLicensePanel"), run.shown);
        assertFalse(Files.exists(run.dest));
    }
}

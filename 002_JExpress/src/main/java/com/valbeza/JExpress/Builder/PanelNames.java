/*
 * String constants naming the builder's header cards, their sub-cards and two display titles.
 * Fields in an interface are implicitly public, static and final, and implementing classes can use
 * them unqualified.
 */
package com.valbeza.JExpress.Builder;

public interface PanelNames {

  // Card names

  public final static String AppearanceHeaderName = "Appearance";
  /**
   * Header and sub-card values act as lookup keys, so two entries must never share a string, or
   * one card would shadow the other.
   */
  public final static String FilesHeaderName      = "Files & Launchers";
  public final static String DeployHeaderName     = "Deploy";
  public final static String AdvancedHeaderName   = "Advanced";
  public final static String BuildHeaderName      = "Build";

  // Sub-card names

  public final static String WelcomeCardName     = "Welcome";

  public final static String InstallCardName     = "Install";
  public final static String LayoutCardName      = "Layout";

  public final static String SelectFilesCardName = "Select";
  public final static String OrganizeCardName    = "Organize";
  public final static String LaunchersCardName   = "Launchers";

  public final static String AutoUpdateCardName  = "Auto Update";
  public final static String JvmCardName         = "JVM";
  public final static String CustomCardName      = "Customize";
  public final static String UploadCardName      = "Upload";
  public final static String LicenseCardName     = "Copy Protection";

  /**
   * The keys "Run" and "Test" differ from their constant names, so code should refer to the
   * constants rather than retyping the literals.
   */
  public final static String RunBuildCardName    = "Run";
  public final static String BuildStatusCardName = "Test";

  /**
   * Card keys used by the wizard mode for its status and closing pages.
   */
  public final static String WizardStatusCardName = "Wizard Status";
  public final static String WizardFinishedCardName = "Finished";

  // Titles

  public final static String SelectFilesTitle = "Select Files";
  /**
   * Titles are display text kept apart from the card keys "Select" and "Organize", so the shown
   * wording can change without breaking card lookups.
   */
  public final static String OrganizeTitle = "Organize Files";

}

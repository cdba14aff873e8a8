/*
 * Static helpers that show yes/no questions and warning, error and plain notes through
 * UserNotices. Titles and button labels come from the running Installer's localized strings, so
 * Installer.getInstaller() must already be set before any helper is called.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.ui.UserNotices;

import java.util.List;
import java.util.Vector;

public class InstallerPopups
{
  public static boolean ask(String question)
  {
    return ask(question, null);
  }

  public static boolean ask(String question, List notes)
  {
	// The one- and two-argument forms supply the localized "Question" title and use "Yes" as the
	// ok label.
	String title = getLocalizedString("Question");
	String yes = getLocalizedString("Yes");
    return ask(title, question, notes, yes);
  }

  /**
   * Despite its name, the first argument fills the title slot of UserNotices.ask. The localized
   * Yes and No labels are always added here, and ok is passed alongside them.
   */
  public static boolean ask(String question, String detail, List notes, String ok)
  {
    String yes = getLocalizedString("Yes");
    String no = getLocalizedString("No");
    return UserNotices.ask(question, detail, notes, yes, no, ok);
  }

  public static void noteWarning(String warning)
  {
    String title = getLocalizedString("Warning");
    // Warnings and errors leave the detail line empty and carry their text as the only note.
    String detail = "";
    String ok = getLocalizedString("Ok");
    List notes = new Vector();
    notes.add(warning);
    UserNotices.note(title, detail, notes, ok);
  }

  public static void note(String title)
  {
	String ok = getLocalizedString("Ok");
	UserNotices.note(title, ok);
  }

  public static void note(String title, List notes)
  {
	String ok = getLocalizedString("Ok");
	UserNotices.note(title, notes, ok);
  }

  public static void noteError(String error)
  {
    String title = getLocalizedString("Error");
    String detail = "";
    String ok = getLocalizedString("Ok");
    List notes = new Vector();
    notes.add(error);
    UserNotices.note(title, detail, notes, ok);
  }

  public static void noteError(List errors)
  {
	String title = getLocalizedString("Error");
	String ok = getLocalizedString("Ok");
    UserNotices.note(title, errors, ok);
  }

//
// Localized strings
//

  private final static String getLocalizedString(String identifier)
  {
    return Installer.getInstaller().getLocalizedString(identifier);
  }

  private final static String getLocalizedString(String identifier, String defaultString)
  {
    return Installer.getInstaller().getLocalizedString(identifier, defaultString);
  }
}

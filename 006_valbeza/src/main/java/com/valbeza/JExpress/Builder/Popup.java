package com.valbeza.JExpress.Builder;

import com.valbeza.ui.UserNotices;

import java.util.List;

/**
 * The builder's notes and questions, shown with or without icons as the user's preference says.
 */
public class Popup
{
  private static boolean showIcons = false;

  public static void setShowIcons(boolean show)
  {
    showIcons = show;
  }

  public static void note(String message)
  {
    UserNotices.setShowIcons(showIcons);
    UserNotices.note(message);
  }

  public static void noteError(String message)
  {
    UserNotices.setShowIcons(showIcons);
    UserNotices.noteError(message);
  }

  public static boolean ask(String question)
  {
    return ask(question, null);
  }

  /**
   * Shows the question with the notes below it, and returns true when the user answers Yes.
   */
  public static boolean ask(String question, List notes)
  {
    UserNotices.setShowIcons(showIcons);
    return UserNotices.ask("JExpress", question, notes, "Yes", "No");
  }
}

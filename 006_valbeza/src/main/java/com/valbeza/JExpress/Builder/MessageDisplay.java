package com.valbeza.JExpress.Builder;

import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows the build's messages, errors and warnings (which may hold "Learn more" links) in the build
 * status pane. In an unattended build there is no one at the window, so they go to standard out.
 */
public class MessageDisplay implements TextDisplayable
{
  private final JEditorPane display;
  private final JLabel learnMoreLabel;
  private final boolean unattended;
  private final StringBuffer messages = new StringBuffer();

  /**
   * The back button stays as the status panel sets it.
   */
  public MessageDisplay(JEditorPane display, JButton backButton, JLabel learnMoreLabel, boolean unattended)
  {
    this.display = display;
    this.learnMoreLabel = learnMoreLabel;
    this.unattended = unattended;

    if (display != null) {
      display.setContentType("text/html");
      display.setEditable(false);
    }
  }

  /**
   * Adds one message below the earlier ones. A message with a link shows the learn more label.
   */
  public synchronized void displayText(String message)
  {
    if (unattended) {
      System.out.println(message);
    } else if (message != null && message.trim().length() > 0) {
      messages.append(message).append("<br>");
      UiLayoutUtilities.update(display, "<html><body>" + messages + "</body></html>");
      if (message.indexOf("<a href") >= 0) {
        setLearnMoreVisible(true);
      }
    }
  }

  /**
   * The status pane shows no progress.
   */
  public void displayProgress(int progress)
  {
  }

  public synchronized void clear()
  {
    messages.setLength(0);
    UiLayoutUtilities.update(display, "");
    setLearnMoreVisible(false);
  }

  private void setLearnMoreVisible(final boolean visible)
  {
    if (learnMoreLabel != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          learnMoreLabel.setVisible(visible);
        }
      });
    }
  }
}

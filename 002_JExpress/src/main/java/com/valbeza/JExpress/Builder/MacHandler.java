/*
 * Registers macOS application listeners that route the About and Quit menu commands to the given
 * Interaction. About shows its about box and marks the event handled, and Quit calls its exit.
 */
package com.valbeza.JExpress.Builder;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/** 
 * Wire up the Mac about and quit handlers.
 */
final class MacHandler extends Application {
  /**
   * Shared by the inner handler classes, which reach it through the enclosing instance.
   */
  private final Interaction interaction;
  public MacHandler(Interaction interaction) {
    this.interaction = interaction;
    // Listeners are added in the constructor, so they are active as soon as the handler is
    // created.
    addApplicationListener(new AboutBoxHandler());
    addApplicationListener(new QuitHandler());
  }
  private class MacEvent extends ApplicationAdapter {
    public void handleAbout(final ApplicationEvent e) {
      interaction.showAboutBox();
      e.setHandled(true);
    }

    public void handleQuit(final ApplicationEvent e) {
      interaction.exit();
    }
  }
  class QuitHandler extends ApplicationAdapter {
    public void handleQuit(final ApplicationEvent e) {
      interaction.exit();
    }
  }
  class AboutBoxHandler extends ApplicationAdapter {
    public void handleAbout(final ApplicationEvent e) {
      interaction.showAboutBox();
      // Marking the event handled stops the platform from showing its own default about box.
      e.setHandled(true);
    }
  }
}

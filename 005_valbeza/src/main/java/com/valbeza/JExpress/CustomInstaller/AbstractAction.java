/*
 * A wizard panel that works without user input: entering it runs the subclass's run and then moves
 * to the next panel, with Next, Cancel and Previous buttons all disabled.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

public abstract class AbstractAction extends WizardPanel {

    public AbstractAction( PropertyList plist ) {
        super( plist );
    }

    public synchronized void enter() {
        // run finishes before showNextPanel is called, so the next panel appears only after the
        // work is done.
        run();
        showNextPanel();
    }

    protected abstract void run();

    public boolean isNextButtonEnabled() {
        return( false );
    }

    public boolean isCancelButtonEnabled() {
        return( false );
    }

    public boolean isPreviousButtonEnabled() {
        return( false );
    }

    public abstract String getName();
}

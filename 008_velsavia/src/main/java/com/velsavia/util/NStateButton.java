package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that steps through a list of states, one per click. A state that is an Icon is shown
 * as the button's icon, any other as its text. Change listeners hear of each new state.
 */
public class NStateButton extends JButton
{
    private final Object[] states;
    private int stateIndex = 0;

    /**
     * Creates a button in the first of its states.
     *
     * @param states the states, in the order the button steps through them.
     */
    public NStateButton(Object[] states)
    {
        this.states = states.clone();
        this.showState(0);
        this.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showState((stateIndex + 1) % NStateButton.this.states.length);
            }
        });
    }

    /**
     * Gets the current state.
     */
    public Object getState()
    {
        return this.states[this.stateIndex];
    }

    /**
     * Sets the current state; a state that is not one of the button's is ignored.
     */
    public void setState(Object state)
    {
        for (int i = 0; i < this.states.length; i++)
            if (this.states[i].equals(state))
                this.showState(i);
    }

    private void showState(int index)
    {
        final boolean changed = index != this.stateIndex;
        this.stateIndex = index;
        final Object state = this.states[index];
        if (state instanceof Icon)
        {
            this.setText(null);
            this.setIcon((Icon) state);
        }
        else
        {
            this.setIcon(null);
            this.setText(state.toString());
        }
        if (changed)
            this.fireStateChanged();
    }
}

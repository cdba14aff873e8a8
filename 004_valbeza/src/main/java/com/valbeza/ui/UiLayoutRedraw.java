/*
 * Forces a component to be laid out and repainted. On the event dispatch thread this happens at
 * once; from any other thread it is queued with invokeLater, so it completes later.
 */
package com.valbeza.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

class UiLayoutRedraw implements Runnable
{
	Component component;
	boolean debugging;

	public void run()
		{
		try {
			redraw(component);
		} catch (Exception e) {
			if (debugging)
				e.printStackTrace();
		}
		}

	private final void redraw(Component component)
		{
		// Invalidating before validate makes layout recompute even when the component is already
		// marked valid.
		component.invalidate();
		Thread.yield();
		component.validate();
		Thread.yield();
		component.repaint();
		if (component.isVisible())
			{
			boolean originalEnabledState = component.isEnabled();
			// Hiding and showing a visible component forces it to be shown again, and enabled is
			// restored only if it was enabled before.
			component.setVisible(false);
			component.setEnabled(false);
			component.setVisible(true);
			if (originalEnabledState)
				component.setEnabled(true);
			}
		Thread.yield();
		}

	private final void init()
		{
		//	Debugging variables
		//
		debugging = false;
		}

	public UiLayoutRedraw(Component component)
		{
		init();
		if (SwingUtilities.isEventDispatchThread())
			{
			redraw(component);
			}
		else
			{
			this.component = component;
			SwingUtilities.invokeLater(this);
			}
		}
}

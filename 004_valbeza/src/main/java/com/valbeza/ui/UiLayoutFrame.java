/*
 * Creates a JFrame on the event dispatch thread. Off that thread, invokeAndWait blocks until run
 * has built the frame. If the wait is interrupted, the interrupt flag is restored and getJFrame
 * may return null.
 */
package com.valbeza.ui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

class UiLayoutFrame implements Runnable
{
	JFrame jFrame;
	boolean debugging;

	public void run()
		{
		jFrame = new JFrame();
		}

	public JFrame getJFrame()
		{
		return jFrame;
		}

	private final void init()
		{
		//	Debugging variables
		//
		jFrame = null;
		debugging = false;
		}

	public UiLayoutFrame()
		{
		init();
		if (SwingUtilities.isEventDispatchThread())
			{
			jFrame = new JFrame();
			}
		else
			{
			try {
				SwingUtilities.invokeAndWait(this);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				if (debugging)
					e.printStackTrace();
			}
		}
	}
}

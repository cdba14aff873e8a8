/*
 * When a log file exists at class load, or after setEnabled(true), installs a RepaintManager
 * subclass that logs a stack trace for every invalidation and dirty-region request. Each trace is
 * labeled by whether the call came from the event dispatch thread. startChecking, both
 * constructors and startChecker all lead to installing a new Checker when checking is enabled. The
 * thread itself only carries a Runnable, which is how SwingWorker runs its background work.
 * Checker also fires a property change for each dirty region, so listeners added through
 * addListener can follow repaint areas.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/** Experimental: Log calls into Swing and whether they are made from the AWT Event Dispatch
Thread. Call startChecking() to install the checking repaint manager when logging is enabled. */
//*****************************************************************************
//	SwingCheckerThread
//
//
public class SwingCheckerThread extends Thread
{
	//	Constants
	//
	public static String SwingCheckerThreadName = "swingcheckerthread";
	/**
	 * The log name equals the thread name, so both identify the same checker.
	 */
	public static String SwingCheckerThreadLogName = SwingCheckerThreadName;
	public static String AddDirtyRegionProperty = SwingCheckerThreadName + ": add dirty region";

	//	Class Variables
	//
	static private Log log = new Log(SwingCheckerThreadLogName);
	/**
	 * Checking starts enabled only if the log file already exists when the class loads.
	 */
	static private boolean enabled = log.logFileExists();

	//	Debugging constants
	//	Set LogCorrectThread to true to see the Swing calls that are made properly.
	//
	private static boolean LogCorrectThread = true;

	/*=============================================================================================
	Static Methods
	=============================================================================================*/

	static public synchronized void startChecking()
		{
		// Building the thread installs the Checker as a side effect of its constructor; the thread
		// is not started here.
		if (enabled)
			new SwingCheckerThread().startChecker();
		}

	static public boolean isEnabled()
		{
		return enabled;
		}

	static public void setEnabled(boolean newState)
		{
		// Enabling starts a log only when no log file exists yet; disabling stops logging, and
		// either way the flag follows newState.
		if (newState)
			{
			if (log.logFileExists() == false)
				log.startLogging();
			}
		else
			{
			log.stopLogging();
			}

		enabled = newState;
		}

	static public Log getLog()
		{
		return log;
		}

	/*=============================================================================================
	Methods
	=============================================================================================*/

	/*=============================================================================================
	startChecker

	Installs a Checker as the current RepaintManager when checking is enabled.
	=============================================================================================*/
	protected synchronized void startChecker()
	{
	// Replaces the RepaintManager for the whole application with a fresh Checker each time this
	// runs while enabled.
	if (enabled)
		RepaintManager.setCurrentManager(new Checker());
	}

	/*=============================================================================================
	Constructor
	=============================================================================================*/
	public SwingCheckerThread()
		{
		startChecker();
		}

	public SwingCheckerThread(Runnable runnable)
		{
		// The Runnable becomes the thread's work, and the checker is installed when the thread is
		// built, not when it starts.
		super(runnable);
		startChecker();
		}

	/*=============================================================================================
	Support Class

	A RepaintManager that logs which thread repaint requests come from.
	=============================================================================================*/
	protected class Checker extends RepaintManager
		{
		/**
		 * Created in the Checker constructor, so addListener and addDirtyRegion can use it right
		 * away.
		 */
		private PropertyChangeSupport propertyChanger;

		/**
		 * Depth of indentation used by dumpComponentTree; one tab per level.
		 */
		private int tabCount;

		/*=========================================================================================
		Overridden methods
		=========================================================================================*/
		public synchronized void addInvalidComponent(JComponent invalidComponent)
			{
			// The thread is checked before delegating, so the log shows the caller's stack even if
			// the superclass call fails.
			checkThread(invalidComponent);
			super.addInvalidComponent(invalidComponent);
			}

		public synchronized void addDirtyRegion(JComponent invalidComponent, int x, int y, int w, int h)
			{
			checkThread(invalidComponent);

			// The old value is null, so PropertyChangeSupport fires this event for every dirty
			// region and never suppresses it as unchanged.
			PropertyChangeEvent pce = new PropertyChangeEvent(invalidComponent, AddDirtyRegionProperty, null, new Rectangle(x, y, w, h));
			propertyChanger.firePropertyChange(pce);

			super.addDirtyRegion(invalidComponent, x, y, w, h);
			}

		/*=========================================================================================
		Methods
		=========================================================================================*/
		public void addListener(PropertyChangeListener pcl)
			{
			propertyChanger.addPropertyChangeListener(pcl);
			}

		private final void checkThread(JComponent c)
			{
			if (SwingUtilities.isEventDispatchThread())
				{
				// With LogCorrectThread true, every correct call on the dispatch thread is also
				// logged with a full stack trace, which makes the log grow on each repaint.
				if (LogCorrectThread)
					logStackTrace("Called correctly in EDT. This is informational only. NOT AN ERROR.");
				}
			else
				{
				logStackTrace("Must be called from Swing/AWT Event Dispatch Thread");
				}
			}

		private final String getStacktraceAsString(Throwable x)
			{
			// The trace is printed into memory rather than to a console, so it can be written to
			// the log as one string.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream buffer = new PrintStream(baos);
			x.printStackTrace(buffer);
			buffer.flush();
			return baos.toString();
			}

		private final void dumpComponentTree(Component c)
			{
			log.write("----------Component Tree");
			resetTabCount();
			while (c != null)
				{
				// Walks up through getParent until there is no parent; the starting component is
				// indented one tab, its parent two, and so on.
				log.write(getTabIndent() + c.toString());
				log.write(getTabIndent() + "Showing:" + c.isShowing() + " Visible: " + c.isVisible());
				incrementTabCount();
				c = c.getParent();
				}
			}

		private final void resetTabCount()
			{
			tabCount = 1;
			}

		private final void incrementTabCount()
			{
			tabCount++;
			}

		private final String getTabIndent()
			{
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < tabCount; i++)
				{
				buffer.append("\t");
				}
			return buffer.toString();
			}

		void logStackTrace(String text)
			{
			// A new Exception is created only to capture the current call stack, with the text as
			// its message line.
			String message = getStacktraceAsString(new Exception(text));
			log.write(message);
			}

		private final void init()
			{
			//	Debugging variables
			//
			tabCount = 0;
			}

		public Checker()
			{
			init();
			propertyChanger = new PropertyChangeSupport(this);
			}

		}
}

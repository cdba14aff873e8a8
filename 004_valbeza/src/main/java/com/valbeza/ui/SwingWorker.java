package com.valbeza.ui;

import javax.swing.SwingUtilities;

//*****************************************************************************
//	SwingWorker
//
/* Background Process:
SwingWorker is an abstract class used when you need to do some work in a background thread, but
you want to make sure you make no calls to Swing until the background thread is done. The thread
can also be interrupted and cleared when a task needs to be cancelled.
*/
public abstract class SwingWorker
{
/**
 * -1 until the constructor sets PENDING. STARTED is set on the worker thread, and DONE on the
 * event thread after done() returns.
 */
private volatile int state = -1;

public final static int PENDING = 0;
public final static int STARTED = 1;
public final static int DONE = 2;

private Object value;	//	see getValue(), setValue()
private Thread thread;
private ThreadVar threadVar;

protected synchronized Object getValue()
	{
	return value;
	}

private final synchronized void setValue(Object x)
	{
	value = x;
	}

public abstract Object doInBackground();

public void done()
	{
	return ;
	}

public final int getState()
		{
		return state;
		}

private final void setState(int state)
	{
	this.state = state;
	}

public final boolean isDone()
	{
	boolean done = false;

	if (getState() == DONE)
		done = true;

	return done;
	}

	/** Interrupt the thread and clear it. */
public void interrupt()
	{
	// This only sets the interrupt flag, so doInBackground() must check it. Clearing the holder
	// makes get() return at once.
	Thread interruptThread = threadVar.get();
	if (interruptThread != null)
		interruptThread.interrupt();

	threadVar.clear();
	}

/**
 * Waits until the worker clears threadVar. If the waiting thread is interrupted, returns null and
 * restores its interrupt status.
 */
public Object get()
	{
	for (;;)
		{
		Thread getThread = threadVar.get();
		if (getThread == null)
			return getValue();

		try
			{
			getThread.join();
			}
		catch (InterruptedException e)
			{
			Thread.currentThread().interrupt(); // propagate
			return null;
			}
		}
	}

/**
 * The holder is emptied when the work ends, so a finished worker is never started again.
 */
public void execute()
	{
	Thread thread = threadVar.get();
	if (thread != null)
		thread.start();
	}

	/*	default constructor */
public SwingWorker()
	{
	setState(PENDING);

	final Runnable doFinished = new Runnable()
		{
		public final void run()
			{
			done();
			setState(DONE);
			}
		};

	Runnable doConstruct = new Runnable()
		{
		public final void run() {
			try
				{
				setState(STARTED);
				SwingCheckerThread.startChecking();
				setValue(doInBackground());
				}
			finally
				{
				// Cleared even if doInBackground() throws. In that case done() is never scheduled,
				// and the state stays STARTED.
				threadVar.clear();
				}

			// done() runs on the event thread, after the value has been stored.
			SwingUtilities.invokeLater(doFinished);
			}
		};

	SwingCheckerThread swingCheckerThread = new SwingCheckerThread(doConstruct);
	threadVar = new ThreadVar(swingCheckerThread);
	}

/*	ThreadVar
Holds the worker thread; cleared when the work finishes or is interrupted. */
private static class ThreadVar
{
private Thread thread;
synchronized Thread get() { return thread; }
synchronized void clear() { thread = null; }
ThreadVar(Thread t) { thread = t; }
}
}

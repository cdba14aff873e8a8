/*
 * Runs swingBefore on the event dispatch thread, then workInBackground on a worker thread, then
 * swingAfter on the event dispatch thread, by chaining two SwingWorkers. StartSwingWorker does no
 * real background work; its done step calls swingBefore and starts EndSwingWorker. The first
 * Throwable from any step is recorded in gotError and lastError, and each later step checks
 * isError and is skipped.
 */
package com.valbeza.ui;

public abstract class Swinger
{
private StartSwingWorker startSwingWorker;
private EndSwingWorker endSwingWorker;
private boolean gotError;
private Throwable lastError;

public void swingBefore() { }
public void workInBackground() { }
public void swingAfter() { }

public void execute()
	{
	startSwingWorker = new StartSwingWorker();
	startSwingWorker.execute();
	}

public boolean isDone()
	{
	boolean done = false;
	// isDone stays false until EndSwingWorker exists, so it also stays false if swingBefore threw
	// before that worker was created.
	if (endSwingWorker != null)
		done = endSwingWorker.isDone();
	return done;
	}

public boolean isError()
	{
	return gotError;
	}

public Throwable getLastError()
	{
	return lastError;
	}

private final void setGotError(boolean error)
	{
	gotError = error;
	}

private final void setLastError(Throwable throwable)
	{
	lastError = throwable;
	}

private final void init()
	{
	startSwingWorker = null;
	endSwingWorker = null;
	gotError = false;
	lastError = null;
	}

public Swinger()
	{
	init();
	}

private class StartSwingWorker extends SwingWorker
{
final Swinger owner;

public Object doInBackground()
	{
	return new Object();
	}

public void done()
	{
	try
		{
		owner.swingBefore();
		// The second worker is created and started only after swingBefore has returned, which
		// keeps the three steps in order.
		owner.endSwingWorker = owner.new EndSwingWorker();
		owner.endSwingWorker.execute();
		}
	catch (Throwable t)
		{
		owner.setGotError(true);
		owner.setLastError(t);
		}
	}

private StartSwingWorker()
	{
	owner = Swinger.this;
	}
}

private class EndSwingWorker extends SwingWorker
{
final Swinger owner;

public Object doInBackground()
	{
	// When swingBefore failed, the background step is skipped and the error stays as recorded.
	if (owner.isError() == false)
		{
		try
			{
			owner.workInBackground();
			}
		catch (Throwable t)
			{
			owner.setGotError(true);
			owner.setLastError(t);
			}
		}
	
	return new Object();
	}

public void done()
	{
	if (owner.isError() == false)
		{
		try
			{
			owner.swingAfter();
			}
		catch (Throwable t)
			{
			owner.setGotError(true);
			owner.setLastError(t);
			}
		}
	}

private EndSwingWorker()
	{
	owner = Swinger.this;
	}
}
}

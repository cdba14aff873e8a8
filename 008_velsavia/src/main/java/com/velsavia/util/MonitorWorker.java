package com.velsavia.util;

import javax.swing.SwingWorker;

/**
 * A SwingWorker for long jobs that report their progress and stop when the user cancels.
 * Progress is given within the range of the current action (0 to 100 unless setAction says
 * otherwise) and published as a percentage; messages are published for process() to show.
 */
public abstract class MonitorWorker<T> extends SwingWorker<T, String>
{
	private int min = 0;
	private int max = 100;

	/**
	 * Starts a new action, whose progress will run from min to max.
	 */
	public void setAction(final String action, final int min, final int max)
	{
		this.min = min;
		this.max = max > min ? max : min + 1;
		this.publish(action);
		this.setProgress(0);
	}

	/**
	 * Reports the progress of the current action.
	 *
	 * @throws CancelledException if the worker has been cancelled.
	 */
	public void checkCancelled(final int progress)
		throws CancelledException
	{
		if (this.isCancelled())
			throw new CancelledException();
		final long percent = 100L * (progress - this.min) / (this.max - this.min);
		this.setProgress((int) Math.max(0L, Math.min(100L, percent)));
	}

	/**
	 * Reports a message about the current action.
	 *
	 * @throws CancelledException if the worker has been cancelled.
	 */
	public void checkCancelled(final String message)
		throws CancelledException
	{
		if (this.isCancelled())
			throw new CancelledException();
		this.publish(message);
	}
} // MonitorWorker class

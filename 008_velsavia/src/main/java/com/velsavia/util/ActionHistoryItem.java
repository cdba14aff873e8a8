package com.velsavia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A record of an action and when it was done, for the history kept in files.
 */
public class ActionHistoryItem
{
	private final String action;
	private final Date date = new Date();

	public ActionHistoryItem(final String action)
	{
		this.action = action;
	}

	@Override
	public String toString()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(this.date) + " " + this.action;
	}
} // ActionHistoryItem class

package com.velsavia.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A list of named items of information about an image (such as the items of a scanner's header),
 * kept as text in the order they were put.
 */
public class InfoList
{
    private final Map<String, String> items = new LinkedHashMap<String, String>();

    /**
     * Puts an item, replacing any item of the same name.
     *
     * @param key the item name.
     * @param value the item value.
     * @throws InfoListException if the name is null or empty, or the value is null.
     */
    public void putInfo(String key, String value) throws InfoListException
    {
        if (key == null || key.trim().length() == 0)
            throw new InfoListException("an information item needs a name");
        if (value == null)
            throw new InfoListException("information item " + key + " has no value");
        this.items.put(key, value);
    }

    public void putInfo(String key, int value) throws InfoListException
    {
        this.putInfo(key, Integer.toString(value));
    }

    public void putInfo(String key, long value) throws InfoListException
    {
        this.putInfo(key, Long.toString(value));
    }

    public void putInfo(String key, float value) throws InfoListException
    {
        this.putInfo(key, Float.toString(value));
    }

    /**
     * Puts a date and time item, written in a fixed (US English) form.
     */
    public void putInfo(String key, Date value) throws InfoListException
    {
        if (value == null)
            throw new InfoListException("information item " + key + " has no value");
        this.putInfo(key, DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US).format(value));
    }

    /**
     * Gets the items, one "name=value" per line.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> item : this.items.entrySet())
            sb.append(item.getKey()).append('=').append(item.getValue()).append(System.lineSeparator());
        return sb.toString();
    }
}

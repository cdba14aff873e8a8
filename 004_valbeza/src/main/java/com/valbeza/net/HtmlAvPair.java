package com.valbeza.net;

/**
 * One attribute of an HTML tag or one HTTP header field: a name and its value, which is null
 * for a bare attribute. A quoted value is kept without its quotes.
 */
public class HtmlAvPair {

	private final String name;
	private final String value;

	public HtmlAvPair( String name, String value, boolean quoted ) {
		this.name = name;
		this.value = value;
	}

	public String getName( ) {
		return name;
	}

	public String getValue( ) {
		return value;
	}
}

package com.valbeza.net;

/**
 * Text of a page between its tags.
 */
public class HtmlText {

	private final String text;

	public HtmlText( String text ) {
		this.text = text;
	}

	public String toString( ) {
		return text;
	}
}

package com.valbeza.net;

/**
 * A link read from a page: its target and its text.
 */
public class HtmlAnchor {

	private String href;
	private String text;

	public void setHref( String href ) {
		this.href = href;
	}

	public void setText( String text ) {
		this.text = text;
	}

	public String getText( ) {
		return text;
	}
}

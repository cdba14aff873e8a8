package com.valbeza.net;

/**
 * A comment or declaration of a page: what stands between "<!" and ">".
 */
public class HtmlComment {

	private final String comment;

	public HtmlComment( String comment ) {
		this.comment = comment;
	}

	public String toString( ) {
		return comment;
	}
}

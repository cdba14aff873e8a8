package com.valbeza.net;

/**
 * One part of a parsed page, in page order: a tag, a text or a comment.
 */
public class HtmlElement {

	private final Object part;

	public HtmlElement( HtmlTag tag ) {
		part = tag;
	}

	public HtmlElement( HtmlText text ) {
		part = text;
	}

	public HtmlElement( HtmlComment comment ) {
		part = comment;
	}
}

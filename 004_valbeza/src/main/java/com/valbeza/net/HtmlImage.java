package com.valbeza.net;

/**
 * An image read from a page.
 */
public class HtmlImage {

	private String src;

	public void setSrc( String src ) {
		this.src = src;
	}
}

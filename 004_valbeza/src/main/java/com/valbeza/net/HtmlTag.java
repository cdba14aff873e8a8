package com.valbeza.net;

import java.util.Iterator;
import java.util.List;

/**
 * An HTML tag, or the HTTP response header, with its attributes. Names are matched ignoring case,
 * as HTML and HTTP both do.
 */
public class HtmlTag {

	private final String name;
	private final List avPairs;

	/**
	 * @param avPairs HtmlAvPairs, or null when there are none
	 */
	public HtmlTag( String name, List avPairs ) {
		this.name = name;
		this.avPairs = avPairs;
	}

	public boolean nameIs( String aName ) {
		return name.equalsIgnoreCase( aName );
	}

	/**
	 * @return the first attribute of that name, or null
	 */
	public HtmlAvPair getAvPair( String aName ) {
		HtmlAvPair found = null;
		if ( avPairs!=null ) {
			Iterator it = avPairs.iterator( );
			while ( found==null && it.hasNext( ) ) {
				HtmlAvPair pair = (HtmlAvPair)it.next( );
				if ( pair.getName( ).equalsIgnoreCase( aName ) ) {
					found = pair;
				}
			}
		}
		return found;
	}
}

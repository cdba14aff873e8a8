package com.valbeza.net;

import java.net.URL;

/**
* Tests whether or not a url is formed well enough that it
* can be used, but the actual host may not be reachable.
*
*/
public class UrlValid { // UrlValid

/**
* True if the host part of the url is specified well enough that
* it might be a real host.
*
*/
public static boolean isHostOk(String theURL)
{
  // The result is false only when the string cannot be parsed as a URL; the host is never looked
  // up.
  boolean ok = true;

  try {
    URL url = new URL(theURL);
    url.getHost();
  }
  catch(Exception e) {
    ok = false;
  }
  return ok;
}

} // UrlValid

/*
 * Checks whether a URL can be fetched by making one page request through WebFile when the object
 * is built, then keeps the outcome for later reads. The constructor runs the whole ping, so isOk,
 * getResultCode and getFinalStatus only report the stored results. Proxy credentials are passed to
 * WebFile only when both the username and the password are non-empty. The log is static and is
 * replaced by each new construction.
 */
package com.valbeza.net;

import com.valbeza.io.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
* Ping a specified host. <p>
*
*/
public class PingHost { // PingHost

  /**
   * Stays false unless WebFile reports success.
   */
  private boolean ok;
  /**
   * Set only on failure paths, so it stays null after a successful ping.
   */
  private String status;

  /**
   * Stays 0 when an exception is thrown before the request returns.
   */
  private int resultCode;

  private static Log log;

  private String proxyUsername;
  private String proxyPassword;

/**
* Test if ok or not.
*
* @return true if the ping was ok, false otherwise.
*
*/
public boolean isOk()
{
  return ok;
}

/**
* Return the exception message, if any.
*
*/
public String getFinalStatus()
{
  // A successful ping leaves status null, so this returns null in that case.
  if(status == "Ok")
    status = "";

  return status;
}

public int getResultCode()
{
  return resultCode;
}

public void setProxyCredentials(String proxyUsername, String proxyPassword)
{
  this.proxyUsername = proxyUsername;
  this.proxyPassword = proxyPassword;
}

/**
 * Both values must be non-null and non-empty; one missing value sends the request without proxy
 * credentials.
 */
private final boolean proxyAuthenticating()
{
  boolean answer = false;

  if(proxyUsername != null && proxyUsername.length() > 0
    && proxyPassword != null && proxyPassword.length() > 0) {
    answer = true;
  }
  return answer;
}

/**
 * Logs the full text, then keeps only what follows the first ": " if anything follows it. For
 * example, "Error: timed out" becomes "timed out", while "Error: " stays unchanged.
 */
private final void setErrorStatus(String status)
{
  String colon = ": ";

  this.status = status;
  log.write(this.status);

  int p = this.status.indexOf(colon);
  if(p >= 0 && this.status.substring(p + colon.length()).length() > 0) {
    this.status = this.status.substring(p + colon.length());
  }
}

private final void init()
{
  ok = false;

  log = new Log("ping");
}

private final void clearFields()
{
  status = null;

  proxyUsername = null;
  proxyPassword = null;
}

public PingHost(String urlString) {
  this(urlString, null, null);
}

/**
* Pings through a proxy that asks for these credentials; the ping runs before any later
* setProxyCredentials call could take effect.
*/
public PingHost(String urlString, String proxyUsername, String proxyPassword) {
  // The fields are cleared and the log is created before anything is logged or any credentials are
  // stored.
  clearFields();
  init();
  setProxyCredentials(proxyUsername, proxyPassword);

  try {
    log.write("starting to ping: " + urlString);
    URL url = new URL(urlString);
    WebFile file = new WebFile();
    file.setLogErrors(false);

    if(proxyAuthenticating()) {
      file.setProxyUsername(proxyUsername);
      file.setProxyPassword(proxyPassword);
      log.write("set proxy authorization with " + proxyUsername);
    }
    file.getPage(url.toString());
    resultCode = file.getHttpReturnCode();
    ok = file.isOk();
    log.write("got ok: " + ok);

    if(!ok)
      setErrorStatus(file.getStatus());
  }
  catch(MalformedURLException e) {
    ok = false;
    status = "No protocol for " + urlString;
    log.write(status);
    log.write(e);
  }
  catch(Exception e) {
    ok = false;
    setErrorStatus(e.toString());
    log.write(e);
  }
}

public static void main(String[] args)
{
  try { // main

    // If no argument is given, the exception is printed. The result is only written to the log.
    String urlString = args[0];
    new PingHost(urlString);

  } catch(Exception e) {
    e.printStackTrace();
  }
}

} // PingHost

package com.valbeza.copycheq;

import java.util.Properties;

/**
 * Stand-in for the client of the outside licence service, which can't be had here. It keeps the
 * settings the builder and installer hand it, and every check refuses: startRunning, stopRunning
 * and isLicenseActive answer false, getExpiration null, and getLastErrorMessage gives a refusal,
 * never the connection error (which callers treat as "start anyway").
 */
public class CopyCheqAPI {

    private static final String ConnectionError = "Unable to connect to the license server.";
    private static final String Refusal = "License refused: no license service is available for ";

    private final Properties settings = new Properties();
    private String lastErrorMessage = "";

    /** The message a check leaves when the service can't be reached. This stand-in never leaves it. */
    public static String getConnectionError() {
        return ConnectionError;
    }

    public void setAccountName(String s) { set("account", s); }
    public void setProductName(String s) { set("product", s); }
    public void setLicenseName(String s) { set("license", s); }
    public void setLicenseRight(String s) { set("right", s); }
    public void setPrimaryContact(String s) { set("contact", s); }
    public void setIdCode(String s) { set("idCode", s); }
    public void setProxyHost(String s) { set("proxyHost", s); }
    public void setProxyPort(int port) { set("proxyPort", String.valueOf(port)); }
    public void setProxyUsername(String s) { set("proxyUsername", s); }
    public void setProxyPassword(String s) { set("proxyPassword", s); }
    public void setProxyType(String s) { set("proxyType", s); }
    public void setProductVersion(String s) { set("version", s); }
    public void setExtraData(String key, String value) { set("extra." + key, value); }

    public boolean startRunning() { return refuse(); }
    public boolean stopRunning() { return refuse(); }
    public boolean isLicenseActive() { return refuse(); }

    public String getExpiration() {
        refuse();
        return null;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    private boolean refuse() {
        lastErrorMessage = Refusal + settings.getProperty("product", "") + " "
            + settings.getProperty("right", "") + ".";
        return false;
    }

    private void set(String key, String value) {
        settings.setProperty(key, value == null ? "" : value);
    }
}

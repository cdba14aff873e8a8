/*
 * Reports one application event to a fixed HTTP endpoint as a query string and returns whether
 * PingHost accepted it. The query carries five parameters: the app name, the host part of a
 * website URL, the event name, the local IPv4 address used to reach the endpoint, and a GMT
 * timestamp. Each helper that can fail returns "unknown" instead of throwing, so a missing piece
 * still lets the event go out. sendEvent returns false only when building the URL or creating the
 * PingHost throws, or when isOk() reports failure. main runs one send from three command-line
 * arguments.
 */
package com.valbeza.Convert;

import com.valbeza.net.PingHost;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ConvertAPI {

    public final static String InstalledEvent = "install";
    public final static String UninstalledEvent = "uninstall";
    public final static String UpdatedEvent = "update";
    public final static String StartedAppEvent = "start";
    public final static String StoppedAppEvent = "stop";
    public final static String SaleEvent = "sale";

    /**
     * Fallback value that getDomain, getDateTime and getLocalIpAddress put in place of anything
     * they could not work out.
     */
    private final static String Unknown = "unknown";

    /**
     * Expects app name, website and event in that order; fewer than three arguments throws
     * ArrayIndexOutOfBoundsException, which is caught and printed, and nothing is sent.
     */
    public static void main(String args[]) {
        try {
            String appName = args[0];
            String website = args[1];
            String event = args[2];
            new ConvertAPI().sendEvent(appName, website, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception raised while building the query or pinging is caught and turned into a false
     * return, so callers never see an exception.
     */
    public boolean sendEvent(String appName, String website, String event) {
        int attempts = 0;
        boolean ok = false;
        try {
            String domain = getDomain(website);
            
            // Each value below is URL-encoded before it is appended, so spaces or '&' in an app
            // name cannot split or corrupt the query.
            StringBuffer url = new StringBuffer("http://convert.example/convert/event");
            url.append("?");
            // App=Name
            url.append(new StringBuffer("app=").append(URLEncoder.encode(appName)).toString());
            
            // The domain, taken from the host of the website url.
            url.append(new StringBuffer("&domain=").append(URLEncoder.encode(domain)).toString());
            
            // installed, updated, launched, etc.
            url.append(new StringBuffer("&event=").append(URLEncoder.encode(event)).toString());
            
            // Local IP address of this machine.
            url.append(new StringBuffer("&ip=").append(URLEncoder.encode(getLocalIpAddress())).toString());
            
            // When the statistics were logged
            url.append(new StringBuffer("&when=").append(URLEncoder.encode(getDateTime())).toString());
            // The full URL, with all five parameters, is handed to PingHost, and its isOk() result
            // becomes the return value.
            PingHost pingHost = new PingHost(url.toString());
            ok = pingHost.isOk();
            
        } catch (Exception e) {
            ok = false;
        }
        
        return ok;
    }
    
    /**
     * Only a null host is replaced by "unknown"; a URL that parses but has an empty host, such as
     * "file:/x", passes through as an empty string.
     */
    private final String getDomain(String website) {
        String domain = getHost(website);
        if (domain == null) {
            domain = Unknown;
        }
        
        return domain;
    }
    private final String getHost(String website) {
        String host = null;
        
        try {
            URL url = new URL(website);
            host = url.getHost();
        } catch (Exception e) {
            host = null;
        }
        
        return host;
    }
    
    
    /**
     * Produces text such as year-month-day hour:minute:second.millis, always in GMT so reports
     * from different machines compare directly.
     */
    private final String getDateTime() {
        String dateTime = Unknown;
        try {
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            format.setTimeZone(timeZone);
            Date date = new Date();
            dateTime = new StringBuffer(format.format(date)).toString();
        } catch (Exception e) {
            dateTime = Unknown;
        }
        return dateTime;
    }

    /**
     * Opens a TCP connection to the reporting host on port 80 only to learn which local interface
     * address the OS chose for it, then formats the first four bytes as dotted decimal. Any
     * failure, including no network, yields "unknown".
     */
    private final String getLocalIpAddress() {
        String ip = null;
        try {
            Socket socket = new Socket("convert.example", 80);
            InetAddress address = socket.getLocalAddress();
            socket.close();
            byte bytes[] = address.getAddress();
            ip = new String(
                         new StringBuffer()
                            .append(ipByteString(bytes, 0))
                            .append('.')
                            .append(ipByteString(bytes, 1))
                            .append('.')
                            .append(ipByteString(bytes, 2))
                            .append('.')
                            .append(ipByteString(bytes, 3))
                            .toString());
        } catch (Exception e) {
            ip = Unknown;
        }
        return ip;
    }
    /**
     * Java bytes are signed, so octets above 127 come back negative; adding 256 restores the
     * unsigned value, e.g. 0xC0 reads as -64 and becomes 192.
     */
    private final String ipByteString(byte bytes[], int index) {
        int ipByte = bytes[index];
        if (ipByte < 0) {
            ipByte += 256;
        }
        return String.valueOf(ipByte);
    }
}

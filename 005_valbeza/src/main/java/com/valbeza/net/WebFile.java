package com.valbeza.net;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.util.Base64;
import com.valbeza.util.PropertyList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import org.apache.commons.ssl.SSLClient;
import org.apache.commons.ssl.TrustMaterial;

/**
WebFile is used to obtain a given WWW file using HTTP or HTTPS.

Usage:
1.  Create a web file:
	WebFile webFile = new WebFile();

2.  Optionally set the following parameters as needed.
	username
	password
	proxy host
	proxy port
	proxy username
	proxy password
	follow redirections
	follow permanent redirections
	max wait
	log errors

3.  Retrieve the page using one of the following methods:
	getHeader()
	getSummary()
	getPage()
	getFile()
	getData()
	getInputStream()

4.  Read the page information as needed.
*/
public class WebFile {
	public static final String UserAgent = "ValbeZa/2.0";
	public static final String OkStatus = "Ok";
		
	public static final String HTTPGet = "GET";
	public static final String HTTPPost = "POST";
	public static final String HTTPHead = "HEAD";
	
	private static final int HTTPSocket = 80;
	private static final int HTTPSSocket = 443;
	/**
	 * Caps links, anchors and images; any beyond this are dropped.
	 */
	private static final int MaxLinks = 2000;
	private static final String DefaultDelimiters = " \t\r\n<>!-";
	private static final String TagDelimiters = " \t\r\n=\">";
	private static final String StringDelimiters = "\\\"";
	/**
	 * The length of body text that getLeadingText returns, and the point where a summary parse
	 * stops.
	 */
	private static final int LeadingTextLength = 250;
	private static final long OneSecond = 1000L;
	private static final long DefaultMaxWait = OneSecond * 300L;  // 5 minutes
	private static final int MinOkReturnCode = 200;
	private static final int MaxOkReturnCode = 299;
	private static final int BadRequest = 400;
	private static final int AuthRequired = 407;
	private static final String TempFilename = "qzhttpqz";  // for receiving anonymous files
	
	private static final boolean debug = false;
	private static final boolean debugHTTP = false;
	private static final boolean debugParse = false;
	private static final String TimedOutStatus = "Timed out";
	private static final int PermanentlyMovedCode = 301;
	private static final int TemporarilyMovedCode = 302;
	private static final int MaxRedirects = 20;
	
	private boolean logErrors = true;
	
	private String status;
	private boolean headerOnly;
	private boolean summaryOnly;
	private boolean dataOnly;
	private boolean inputStreamOnly;
	private long startTimestamp;
		private long startTime;
		private long dnsTime;
		private long connectionTime;
		private long headerTime;
		private long dataTime;
	private long maxWait;
	private Socket socket;
	private HTTPTimeoutThread timeoutThread;
	private InputStream ins;
	private DataInputStream inStream;  // input stream from server
	private OutputStream outs;
	private PrintStream outStream;
	private boolean connectionClosed;
	private int contentCount;  // bytes of content received
	private int lineCount;
	private String currentDelimiters;
	private String urlString;
	private String parameters;
	private URL url;  // origin host, port, and file
	private InetAddress[] inetAddresses;
	private int httpReturnCode;
	private String httpReturnCodeDescription;
	private String server;  // server's name or software type
	private String serverDate;  // server's date
	private String lastModified;  // file's last modified date
	private String ifModifiedSince;  // date last modified
	private String contentType;  // text/html or others
	private long contentLength;
	private StringBuffer html;
	private String title;
	private StringBuffer bodyText;  // normal text of HTML page
	private String preAnchorBodyText;
	private boolean endOfHTML;  // because could be at end of content or end of HTML
	private String webPageUsername;
	private String webPagePassword;
	
	private String host = null;
	private int port = -1;
	private String proxyHost = null;
	private int proxyPort = -1;
	private String proxyUsername;
	private String proxyPassword;
	private boolean proxyActive = false;
	private boolean httpsProxy = false;
	private boolean tryToAutoSetProxy = true;
	private boolean proxyAutoSet = false;
	
	private String redirectedLocation;
	private boolean followRedirections;
	private boolean followPermanentRedirections;
	private int redirectCount;
	private boolean pageTimedOut;
	
	private byte[] data;
	private int linkCount;
	private String[] links;
	private boolean reportedTooManyLinks = false;
	private boolean inTitle;
	private boolean inBody;
	private int inAnchor;
	private HtmlAnchor anchor;
	private int anchorCount;
	private HtmlAnchor anchors[];
	private int inImage;
	private int imageCount;
	private HtmlImage images[];
	
	// Parsing
	private String htmlLine;
	private StringTokenizer tokens;
	private String pushedBackToken;
	
	// HTTPTag
	private HtmlTag httpResponseHeaderTag;
	
	private List elements;
	
	private String receiveFilename;
	private String httpMethod = HTTPGet;
	private Log webPageLog;
	private Log httpLog;
	private Log htmlTokensLog;
	private WebFileProgress webFileProgress;
		
	// ##########
	// Constructor and Initialization
	// ##########

	/** Constructor	
	*/
	public WebFile( ) {
		init( );
		log( "instantiated WebFile" );
	}  // public WebFile( )
	
	// ##########
	// Procedures for obtaining information about File
	// ##########
	
	/**
	Gets just the server and content information about the page.
	*/
	public void getHeader( String urlString ) {
		if ( urlString!=null && urlString.length( )>0 ) {
			setUrlString( urlString );
			getHeader( );
		}
	}  // public void getHeader( String urlString )
	
	/**
	Gets just the server and content information about the page.
	*/
	public void getHeader( ) {
		// Makes requestPage send HEAD and skips both parsing and the incomplete-data check.
		headerOnly = true;
		if ( getRequest( )==false ) {  // either no data or no connection
			// A 301 or 302 falls outside 200-299, so getRequest returns false while httpReturnCode
			// and the Location header remain from that reply. That is why redirects are looked for
			// only on failure.
			if ( shouldRedirect( ) ) {
				log( "getting redirected header" );
				getHeader( getRedirectedLocation( ) );
			}
		}
	}  // public void getHeader( )
	
	/**
	Gets just the title and leading text of the page.
	*/
	public void getSummary( String urlString ) {
		if ( urlString!=null && urlString.length( )>0 ) {
			setUrlString( urlString );
			getSummary( );
		}
	}  // public void getSummary( String urlString )
	
	/**
	Gets just the title and leading text of the page.
	*/
	public void getSummary( ) {
		summaryOnly = true;
		if ( getRequest( )==false ) {  // either no data or no connection
			if ( shouldRedirect( ) ) {
				log( "getting redirected summary" );
				getSummary( getRedirectedLocation( ) );
			}
		}
	}  // public void getSummary( )
	
	/**
	Gets the entire page, but saves only the browser info.
	*/
	public void getPage( String urlString ) {
		if ( urlString!=null && urlString.length( )>0 ) {
			// remove the parameters for POST if present
			String urlWithoutParameters = urlString;
			if ( HTTPPost.equals( httpMethod ) ) {
				int pos = urlWithoutParameters.indexOf( "?" );
				if ( pos < 0 ) {
					parameters = "";
				} else {
					parameters = urlWithoutParameters.substring( pos+1 );
					urlWithoutParameters = urlWithoutParameters.substring( 0, pos );
				}
			}
			setUrlString( urlWithoutParameters );
			getPage( );
		}
	}  // public void getPage( String urlString )
	
	/**
	Gets the entire page, but saves only the browser info.
	*/
	public void getPage( ) {
		if ( getRequest( )==false ) {  // either no data or no connection
			if ( shouldRedirect( ) ) {
				log( "getting redirected page" );
				getPage( getRedirectedLocation( ) );
			}
		}
	}  // public void getPage( )
	
	/**
	Gets a file, saving it as receiveFilename.
	*/
	public void getFile( String urlString, String receiveFilename ) {
		getFile( urlString, new File( receiveFilename ) );
	}  // public void getFile( String urlString, String receiveFilename )
	
	/**
	Gets a file, saving it as receiveFile.
	*/
	public void getFile( String urlString, File receiveFile ) {
		log( "getting file for " + urlString );
		log( "              to " + receiveFile.getPath( ) );
		// receiveFilename stays set for later getData calls on this instance.
		receiveFilename = receiveFile.getPath( );
		setUrlString( urlString );
		getData( );
	}  // public void getFile( String urlString, File receiveFile )
	
	/**
	Gets data from the url.
	*/
	public void getData( String urlString ) {
		log( "getting data for " + urlString );
		setUrlString( urlString );
		getData( );
	}  // public void getData( String urlString )
	
	/**
	Gets data for next method to process.
	*/
	public void getData( ) {
		// requires urlString already set
		log( "getting data" );
		dataOnly = true;
		if ( getRequest( )==false ) {  // either no data or no connection
			if ( shouldRedirect( ) ) {
				log( "getting redirected data" );
				getData( getRedirectedLocation( ) );
			}
		}
	}  // public void getData( )

	/**
	Gets and returns the input stream of an URL.
	*/
	public InputStream getInputStream( String urlString ) {
		setUrlString( urlString );
		return getInputStream( );
		// next process needs to close stream or interrupt thread
	}  // public InputStream getInputStream( String urlString )
	
	/**
	Gets and returns the input stream of an URL.
	*/
	public InputStream getInputStream( ) {
		// Leaves the socket open after the header is read; the caller reads the body from
		// inStream.
		inputStreamOnly = true;
		boolean gotRequest = getRequest( );
		if ( gotRequest==false ) {  // either no data or no connection
			if ( shouldRedirect( ) ) {
				log( "getting redirected input stream" );
				getInputStream( getRedirectedLocation( ) );
			}
		}
		// The socket stays open and the timeout thread keeps running. The stream is therefore
		// closed maxWait after the request started, unless close() is called sooner.
		return inStream;
	}  // public InputStream getInputStream( )

	/**
	Gets the time between starting and IP addresses usually thru DNS lookup.
	*/
	public long getDnsTime( ) {
		long timeLen = 0;
		// Returns 0 rather than a negative value when a stage did not run. Example: startTime 1000
		// and dnsTime still 0 give 0.
		if ( dnsTime>=startTime ) {
			timeLen = dnsTime - startTime;
		}
		return timeLen;
	}  // public long getDnsTime( )

	/**
	Gets the time between IP addresses found and socket connected.
	*/
	public long getConnectionTime( ) {
		long timeLen = 0;
		if ( connectionTime>=dnsTime ) {
			timeLen = connectionTime - dnsTime;
		}
		return timeLen;
	}  // public long getConnectionTime( )

	/**
	Gets the time between socket connected and header received.
	*/
	public long getHeaderTime( ) {
		long timeLen = 0;
		if ( headerTime>=connectionTime ) {
			timeLen = headerTime - connectionTime;
		}
		return timeLen;
	}  // public long getHeaderTime( )

	/**
	Gets the time between header received and data received.
	*/
	public long getDataTime( ) {
		long timeLen = 0;
		if ( dataTime>=headerTime ) {
			timeLen = dataTime - headerTime;
		}
		return timeLen;
	}  // public long getDataTime( )

	/**
	Checks if status is Ok.
	*/
	public boolean isOk( ) {
		// A 2xx code alone is not enough; any error text in status, such as "Data incomplete",
		// makes this false.
		boolean ok = httpReturnCode>=MinOkReturnCode &&
			httpReturnCode<=MaxOkReturnCode &&
			status.equals( OkStatus );
		logHTTP( "isOk " + ok );
		return ok;
	}  // public boolean isOk( )
	
	/**
	Checks if status is Timed out.
	*/
	public boolean isTimedOut( ) {
		logHTTP( "isTimedOut " + status );
		// True only while status still holds the timeout text; a later status message replaces it.
		return status.equals( TimedOutStatus );
	}  // public boolean isTimedOut( )
	
	// ##########
	// Accessors and mutators
	// ##########
	
	/**
	Gets maximum time from start of page request to end of request.
	@return time in milli seconds
	*/
	public long getMaxWait( ) {
		return maxWait;
	}  // public long getMaxWait( )
	
	/**
	Sets maximum time to wait from start of page request
	@param maxWait time in milli seconds
	*/
	public void setMaxWait( long maxWait ) {
		this.maxWait = maxWait;
		log( "set max wait: " + this.maxWait );
	}  // public void setMaxWait( long )
	
	/**
	Gets page status.  Example: "Ok".
	*/
	public String getStatus( ) {
		return new String( status );
	}  // public String getStatus( )
	
	/**
	Sets page location.
	*/
	public void setUrlString( String urlString ) {
		this.urlString = new String( urlString );
		log( "url: " + this.urlString );
	}  // public void setUrlString( String )
	
	/**
	Gets page location.
	*/
	public String getUrlString( ) {
		return urlString;
	}  // public String getUrlString( )
	
	/**
	Gets page URL.
	*/
	public URL getURL( ) {
		return url;
	}  // public URL getURL( )
	
	/**
	Sets user name for accessing the web page -- not the proxy.
	*/
	public void setUsername( String username ) {
		this.webPageUsername = new String( username );
		log( "set web page user name" );
	}  // public void setUsername( String )
	
	/**
	Gets user name for accessing the web page -- not the proxy.
	*/
	public String getUsername( ) {
		return webPageUsername;
	}  // public String getUsername( )
	
	/**
	Sets user's password for accessing the web page -- not the proxy.
	*/
	public void setPassword( String password ) {
		this.webPagePassword = new String( password );
		log( "set web page password" );
	}  // public void setPassword( String )

	/**
	Gets user's password for accessing the web page -- not the proxy.
	*/
	public String getPassword( ) {
		return webPagePassword;
	}  // public String getPassword( )

	/**
	Sets user name for accessing the web proxy.
	*/
	public void setProxyUsername( String proxyUsername ) {
		this.proxyUsername = new String( proxyUsername );
		// Also written to the proxyUser system properties, which are JVM-wide.
		setProxyValue( "proxyUser", this.proxyUsername );
		log( "set proxy user name" );
	}  // public void setProxyUsername( String )
	
	/**
	Gets user name for accessing the web proxy.
	*/
	public String getProxyUsername( ) {
		return proxyUsername;
	}  // public String getProxyUsername( )
	
	/**
	Sets user's password for accessing the web proxy -- host not page.
	*/
	public void setProxyPassword( String proxyPassword ) {
		this.proxyPassword = new String( proxyPassword );
		setProxyValue( "proxyPassword", this.proxyPassword );
		log( "set proxy password" );
	}  // public void setProxyPassword( String )	

	/**
	Gets user's password for accessing the web proxy -- host not page.
	*/
	public String getProxyPassword( ) {
		return proxyPassword;
	}  // public String getProxyPassword( )

	/**
	Sets the server's IP addresses
	*/
	public void setInetAddresses( InetAddress[] inetAddresses ) {
		this.inetAddresses = inetAddresses;
	}  // public void setInetAddresses( InetAddress[] )

	/**
	Gets page's IP addresses
	*/
	public InetAddress[] getInetAddresses( ) {
		return inetAddresses;
	}  // public InetAddress[] getInetAddresses( )
	
	/**
	Gets the HTTP response header start tag.
	*/
	public HtmlTag getHttpResponseHeader( ) {
		return httpResponseHeaderTag;
	}  // public HtmlTag getHttpResponseHeader( )
	
	/**
	Sets the HTTP server software type.
	*/
	public void setServer( String serverName ) {
		server = new String( serverName );
	}  // public void setServer( String )

	/**
	Gets the HTTP server software type.
	*/
	public String getServer( ) {
		return server;
	}  // public String getServer( )
	
	/**
	Gets the HTTP server date.
	*/
	public String getServerDate( ) {
		return serverDate;
	}  // public String getServerDate( )
	
	/**
	Sets the HTTP server date last modified.
	*/
	public void setLastModified( String lastModified ) {
		this.lastModified = new String( lastModified );
	}  // public void setLastModified( String )
	
	/**
	Gets the HTTP server date last modified.
	*/
	public String getLastModified( ) {
		return lastModified;
	}  // public String getLastModified( )

	/**
	Sets the HTTP if-modified-since date.
	*/
	public void setIfModifiedSince( String ifModifiedSince ) {
		this.ifModifiedSince = new String( ifModifiedSince );
	}  // public void setIfModifiedSince( String )

	/**
	Gets the HTTP if-modified-since date.
	*/
	public String getIfModifiedSince( ) {
		return ifModifiedSince;
	}  // public String getIfModifiedSince( )

	/**
	Sets the HTTP content type, such as text/html.
	*/
	public void setContentType( String contentType ) {
		this.contentType = new String( contentType );
	}  // public void setContentType( String )

	/**
	Gets the HTTP content type, such as text/html.
	*/
	public String getContentType( ) {
		return contentType;
	}  // public String getContentType( )
	
	/**
	Sets the HTTP content length.
	*/
	public void setContentLength( long contentLength ) {
		this.contentLength = contentLength;
	}  // public void setContentLength( long )
	
	/**
	Gets the HTTP content length.
	*/
	public long getContentLength( ) {
		return contentLength;
	}  // public long getContentLength( )


	/**
	Gets the bytes actually received.
	*/
	public long getContentCount( ) {
		return contentCount;
	}  // public long getContentCount( )
	
	/**
	Gets the HTTP return code, such as 200 for OK.
	*/
	public int getHttpReturnCode( ) {
		return httpReturnCode;
	}  // public int getHttpReturnCode( )

	/**
	Gets the HTTP return code description.
	*/
	public String getHttpReturnCodeDescription( ) {
		return httpReturnCodeDescription;
	}  // public String getHttpReturnCodeDescription( )
	
	/**
	Tests if HTTP return code is a redirection.
	*/
	public boolean isRedirected( ) {
		return isPermanentlyRedirected( ) || isTemporarilyRedirected( );
	}  // public boolean isRedirected( )

	/**
	Tests if HTTP return code is TemporarilyMoved.
	*/
	public boolean isTemporarilyRedirected( ) {
		return getHttpReturnCode( )==TemporarilyMovedCode;
	}  // public boolean isTemporarilyRedirected( )

	/**
	Tests if HTTP return code is PermanentlyMoved.
	*/
	public boolean isPermanentlyRedirected( ) {
		return getHttpReturnCode( )==PermanentlyMovedCode;
	}  // public boolean isPermanentlyRedirected( )
	
	/**
	Gets HTTP redirected Location.
	*/
	public String getRedirectedLocation( ) {
		String location;
		try {
			if ( redirectedLocation!=null && redirectedLocation.length( )>0 ) {
				log( "getting redirected location for " + redirectedLocation );
			}
			URL redirectedUrl = new URL( getURL( ), redirectedLocation );
			location = redirectedUrl.toString( );
			log( "                   new location " + location );
			// The web page credentials are not sent on to another host or over another protocol.
			if ( !redirectedUrl.getHost( ).equalsIgnoreCase( getURL( ).getHost( ) ) ||
				!redirectedUrl.getProtocol( ).equals( getURL( ).getProtocol( ) ) ) {
				webPageUsername = null;
				webPagePassword = null;
			}
		} catch ( MalformedURLException mue ) {
			logError( "redirected to bad url \"" + redirectedLocation + "\"", mue );
			// An empty result makes getHeader, getSummary and getPage do nothing, since they
			// ignore empty strings.
			location = "";
		}
		return location;
	}  // public String getRedirectedLocation( )
	
	/**
	Gets HTTP redirection in effect.
	*/
	public boolean getFollowRedirections( ) {
		return followRedirections;
	}  // public boolean getFollowRedirections( )
	
	/**
	Sets or turns off HTTP redirection.
	*/
	public void setFollowRedirections( boolean followRedirections ) {
		this.followRedirections = followRedirections;
		log( "follow redirections: " + this.followRedirections );
	}  // public void setFollowRedirections( boolean )
	
	/**
	Gets HTTP permanent redirection in effect.
	*/
	public boolean getFollowPermanentRedirections( ) {
		return followPermanentRedirections;
	}  // public boolean getFollowPermanentRedirections( )
	
	/**
	Sets or turns off HTTP permanent redirection.
	*/
	public void setFollowPermanentRedirections( boolean followPermanentRedirections ) {
		this.followPermanentRedirections = followPermanentRedirections;
		log( "follow permanent redirections: " + this.followPermanentRedirections );
	}  // public void setFollowPermanentRedirections( boolean )
	
	/**
	Tests if page should be redirected.
	*/
	boolean shouldRedirect( ) {
		// A 301 is followed when either flag is set, because isRedirected includes it; a 302 needs
		// followRedirections. Example: with followRedirections true and
		// followPermanentRedirections false, a 301 is still followed.
		// At most MaxRedirects are followed in a row, so a redirect cycle ends. A chain that ends
		// here starts the count again.
		boolean should = ( (isPermanentlyRedirected( ) && followPermanentRedirections ) ||
			(isRedirected( ) && followRedirections ) ) && redirectCount<MaxRedirects;
		redirectCount = should ? redirectCount + 1 : 0;
		log( "should redirect: " + should );
		return should;
	}  // boolean shouldRedirect( )
		
	/**
	Sets the HTML read from the web-page.	
	*/
	public void setHTML( String html ) {
		this.html = new StringBuffer( html );
	}  // public void setHTML( String )	

	/**
	Gets the HTML read from the web-page.	
	*/
	public String getHTML( ) {
		return html.toString( );
	}  // public String getHTML( )	

	/**
	Sets the HTML title of the web-page.	
	*/
	public void setTitle( String title ) {
		this.title = new String( title );
	}  // public void setTitle( String )

	/**
	Gets the HTML title read from the web-page.	
	*/
	public String getTitle( ) {
		return new String( title );
	}  // public String getTitle( )	
	
	/**
	Sets class to display progress of download.
	*/
	public void setWebFileProgress( WebFileProgress webFileProgress ) {
		this.webFileProgress = webFileProgress;
	}  // public void setWebFileProgress( WebFileProgress )
	
	/**
	gets class to display progress of download.
	*/
	public WebFileProgress getWebFileProgress( ) {
		return webFileProgress;
	}  // public WebFileProgress getWebFileProgress( )
	
	/**
	Gets text from html body.
	*/
	public String getBodyText( ) {
		return ( new String( bodyText ) ).trim( );
	}  // public String getBodyText( )

	/**
	Gets text from the beginning of the html body text.
	*/
	public String getLeadingText( ) {
		String leadingText;
		// The text is cut at 250 characters before trimming, so the result can be shorter than
		// 250.
		if ( bodyText.length( )>LeadingTextLength ) { 
			String fullLeadingText = bodyText.toString( ).substring( 0, LeadingTextLength );
			leadingText = new String( fullLeadingText );
		} else {
			leadingText = new String( bodyText.toString( ) );
		}
		return leadingText.trim( );
	}  // public String getLeadingText( )

	/**
	Gets links from html page.
	*/
	public String [ ] getLinks( ) {
		String [ ] newLinks = new String [ linkCount ];
		for ( int i=0 ; i<linkCount ; i++ ) {
			newLinks[ i ] = links[ i ];
		}
		return newLinks;
	}  // public String [ ] getLinks( )
	
	/**
	Gets links and text from html page.
	*/
	public HtmlAnchor [ ] getAnchors( ) {
		HtmlAnchor [ ] newAnchors = new HtmlAnchor[ anchorCount ];
		for ( int i=0 ; i<anchorCount ; i++ ) {
			newAnchors[ i ] = anchors[ i ];
		}
		return newAnchors;
	}  // public HtmlAnchor [ ] getAnchors( )

	/**
	Gets whether url is header only or all page.
	*/
	public boolean getHeaderOnly( ) {
		return headerOnly;
	}  // public boolean getHeaderOnly( )
	
	/**
	Gets whether url is summary only or all page.
	*/
	public boolean getSummaryOnly( ) {
		return summaryOnly;
	}  // public boolean getSummaryOnly( )
	
	/**
	Gets the filename where to receive URL into such as a temporary file.
	When not set, TempFilename is used.
	*/
	public String getReceiveFilename( ) {
		return receiveFilename;
	}  // public String getReceiveFilename( )
	
	/**
	Sets the filename where to receive URL information.
	*/
	public void setReceiveFilename( String receiveFilename ) {
		this.receiveFilename = receiveFilename;
	}  // public void setReceiveFilename( String )
	
	/**
	Sets what HTTP method to use in accessing url.  Usually GET but can be POST.
	*/
	public void setHttpMethod( String httpMethod ) {
		this.httpMethod = httpMethod;
	}  // public void setHttpMethod( String )

	/**
	Gets parsed data.
	*/
	public List getElements( ) {
		return elements;
	}  // public List getElements( )

	// ##########
	// Procedures to determine type of file.
	// ##########
	
	/**
	Returns whether the file is HTML.
	*/
	public boolean contentIsHTML( ) {
		// www/source is treated as HTML
		String contentType2 = contentType.toLowerCase( );
		// This is a prefix match, so "text/html; charset=UTF-8" counts.
		boolean isHTML = contentType2.startsWith( "www/source" ) ||
			contentType2.startsWith( "text/html" );
		log( "content is html: " + isHTML );
		return isHTML;
	}  // public boolean contentIsHTML( )
	
	/**
	Returns whether the file is text.
	*/
	public boolean contentIsText( ) {
		// www/source is treated as HTML
		String contentType2 = contentType.toLowerCase( );
		boolean isText = contentType2.startsWith( "www/source" ) ||
			contentType2.startsWith( "text/html" ) ||
			contentType2.startsWith( "text/plain" );
		log( "content is text: " + isText );
		return isText;
	}  // public boolean contentIsText( )
	
	/**
	Returns whether the file is an image.
	*/
	public boolean contentIsImage( ) {
		String contentType2 = contentType.toLowerCase( );
		boolean isImage = contentType2.startsWith( "video/mpeg" ) ||
			contentType2.startsWith( "image/jpeg" ) ||
			contentType2.startsWith( "image/x-tiff" ) ||
			contentType2.startsWith( "image/x-rgb" ) ||
			contentType2.startsWith( "image/x-xbm" ) ||
			contentType2.startsWith( "image/gif" ) ||
			contentType2.startsWith( "application/postscript" );
		log( "content is image: " + isImage );
		return isImage;
	}  // public boolean contentIsImage( )
	
	/**
	Returns whether the file is a binary file such as an executable.
	*/
	public boolean contentIsBinary( ) {
		// This is a whole-string match, so a parameter after the type makes it false.
		return contentType.toLowerCase( ).equalsIgnoreCase( "application/bin" );
	}  // public boolean contentIsBinary( )

	// ##########
	// proxy authorization procedures
	// ##########
	
	/**
	Checks for problems with proxy authorization.
	*/
	public boolean proxyAuthOk( String authorization ) {
		boolean authOk = false;
		boolean needsAuth = false;

		logHTTP( "checking for proxy authorization request" );
		try {
			httpReturnCode = getReturnCode( );
			logHTTP("httpReturnCode: " + httpReturnCode );
			if ( httpReturnCode>=MinOkReturnCode && httpReturnCode<=MaxOkReturnCode ) {
				authOk = true;
				logHTTP( "good response; no authorization needed" );
			} else if ( httpReturnCode==BadRequest || httpReturnCode==AuthRequired ) {
				// might ask for authorization if not given it
				authOk = true;
				needsAuth = true;
				logHTTP( "authorization required" );
			}

			// A 400 or 407 sends Proxy-Authorization again and reads a second response. Any other
			// non-2xx code returns false with httpReturnCode kept, so the caller can still test
			// for a redirect.
			if ( needsAuth==true ) {
				close( );
				authOk = openConnection( urlString );
				if ( authOk ) {
					requestPage( authorization );
					authOk = pageResponseOk( );
				}
				logHTTP( "response to auth: " + authOk );
			}
		} catch ( Exception e ) {
			status = "Got invalid status (" + httpReturnCode + ")";
			logError( status, e );
		}
		return authOk;
	}  // public boolean proxyAuthOk( String )

	// ##########
	// Procedures to manage the resource
	// ##########
	
	/**
	Close HTTP connection.
	*/
	public void close( ) {
		try {
			if ( inStream!=null ) {
				inStream.close( );
				inStream = null;
			}
			if ( ins!=null ) {
				ins.close( );
				ins = null;
			}
			if ( outStream!=null ) {
				outStream.close( );
				outStream = null;
			}
			if ( outs!=null ) {
				outs.close( );
				outs = null;
			}

			// Stopped before the socket is closed here, so the thread does not close it again when
			// it wakes.
			if ( timeoutThread!=null ) {
				timeoutThread.stopThread( );
				logHTTP( "stopped timeout thread" );
			}

			if ( socket!=null ) {
				socket.close( );
				socket = null;
				logHTTP( "closed socket" );
			}
		} catch ( IOException ioe ) {
			logError( ioe );
		}
		logHTTP( "Connection closed" );
	}  // public void close( )

	public void logSystemProperties( ) {
		Iterator i = ( new PropertyList( System.getProperties( ) ) ).propertyNamesList( ).iterator( );
		log( "system properties:" );
		while ( i.hasNext( ) ) {
			String propertyName = (String )i.next( );
			String propertyValue = System.getProperty( propertyName );
			if ( propertyName.endsWith( "proxyPassword" ) ) {
				propertyValue = "(not logged)";
			}
			log( "system. getProperty ( " + propertyName + " ) is " + propertyValue );
		}
	}  // void logSystemProperties( )
	
	/**
	Disables the use of a proxy.

	To turn off a proxy:
	Clear proxy values. These must be set back if proxy is reenabled.
	Set proxySet value to "false" which is not same as clearing it.
	
	To turn on a proxy single username and password:
	Set proxySet value to "true".
	Set authentication properties
		proxyHost
		proxyPort
		proxyUserName
		proxyPassword
	  */
	public void disableProxy( ) {
		// The port becomes 80 rather than -1, so a later getProxyPort returns 80 instead of
		// reading the system properties. Only the bare names and the currently selected prefix are
		// cleared; the other prefix keeps its values.
		setProxyHost( "" );
		setProxyPort( HTTPSocket );
		setProxyUsername( "" );
		setProxyPassword( "" );
		setProxyValue( "proxySet", "false" );  // notice no property to clear a boolean
		log( "disabled proxy" );
	}  // public void disableProxy( )
	
	/**
	Sets the proxy. This must be done before making the connection.
	*/
	public void setProxy( ) {
		// setup for either http or ssl proxy; defaults to http
		setProxy( false );
	}  // public void setProxy( )
	
	/**
	Sets the proxy. This must be done before making the connection.
	@param sslProxy true for ssl/https proxy; false for http proxy
	*/
	public void setProxy( boolean sslProxy ) {
		this.httpsProxy = sslProxy;
		proxyActive = true;
		setProxyValue( "proxySet", "true" );
	}  // public void setProxy( boolean )
	
	/**
	Sets the proxy value.
	@param optionName the name of the option to be set
	@param value the value of that option
	*/
	public void setProxyValue( String optionName, int value ) {
		setProxyValue( optionName, String.valueOf( value ) );
	}  // public void setProxyValue( String optionName, int value )

	/**
	Sets the proxy value.
	@param optionName the name of the option to be set
	@param value the value of that option
	*/
	public void setProxyValue( String optionName, String value ) {
		System.setProperty( optionName, value );
		// These are JVM-wide system properties, so they also reach other WebFile instances and any
		// other code that reads them. The http. or https. prefix follows httpsProxy at the time of
		// the call, so setProxy(boolean) must come before setProxyHost and setProxyPort.
		if ( httpsProxy==true ) {
			System.getProperties( ).put( "https." + optionName, value );
		} else {
			System.getProperties( ).put( "http." + optionName, value );
		}
	}  // public void setProxyValue( String, String )

	/**
	Tells whether the proxy is being used.
	*/
	public boolean isProxySet( ) {
		boolean isSet;
		String isSetValue = System.getProperty( "proxySet" );
		isSet = isSetValue!=null && isSetValue.equals( "true" );
		// A setProxy call on this instance counts even if the property says false, and the
		// property is set back to true here.
		if ( isSet==false && proxyActive==true ) {
			isSet = true;
			System.setProperty( "proxySet", "true" );
		}
		log( "proxySet: " + isSet );
		return isSet;
	}  // public boolean isProxySet( )

	/**
	Tells whether the proxy auto-set itself.
	*/
	public boolean isProxyAutoSet( ) {
		return proxyAutoSet;
	}  // public boolean isProxyAutoSet( )

	/**
	Sets the proxy name or IP.
	*/
	public void setProxyHost( String proxyHost ) {
		this.proxyHost = proxyHost;
		setProxyValue( "proxyHost", this.proxyHost );
	}  // public void setProxyHost( String )

	/**
	Gets the proxy name or IP.
	*/
	public String getProxyHost( ) {
		String proxyHost = null;
		// return proxyHost if already set
		if ( this.proxyHost!=null && this.proxyHost.length( )>0 ) {
			proxyHost = this.proxyHost;
		} else {
			// Pick default values
			// use http if not set for it
			proxyHost = System.getProperty( "proxyHost" );
			if ( proxyHost==null || proxyHost.length( )<=0 ) {
				proxyHost = System.getProperty( "http.proxyHost" );
			}
			if ( proxyHost==null || proxyHost.length( )<=0 ) {
				proxyHost = System.getProperty( "https.proxyHost" );
			}
		}
		log( "proxy host: " + proxyHost );
		return proxyHost;
	}  // public String getProxyHost( )

	/**
	Sets the proxy port.
	*/
	public void setProxyPort( int proxyPort ) {
		this.proxyPort = proxyPort;
		setProxyValue( "proxyPort", this.proxyPort );
	}  // public void setProxyPort( int )

	/**
	Gets the proxy port.
	*/
	public int getProxyPort( ) {
		int proxyPort = -1;
		try {
			// return proxyPort if already set
			if ( this.proxyPort==-1 ) {
				// Pick default values
				// use http if not set for it
				String proxyPortValue = System.getProperty( "proxyPort" );
				if ( proxyPortValue==null || proxyPortValue.length( )<=0 ) {
					proxyPortValue = System.getProperty( "http.proxyPort" );
				}
				if ( proxyPortValue==null || proxyPortValue.length( )<=0 ) {
					proxyPortValue = System.getProperty( "https.proxyPort" );
				}
				// Any value found wins, even one that does not parse, which yields -1. Example:
				// after setProxyPort(-1) the property holds "-1", so -1 comes back, and
				// getRequestOk then uses 80 or 443 by the request URL's scheme.
				if ( proxyPortValue!=null ) {
					proxyPort = getNumber( proxyPortValue );
				} else if ( proxyHost!=null && proxyHost.length( )>0 ) {
					// host without a port uses the default http port
					proxyPort = HTTPSocket;
				}
			} else {
				proxyPort = this.proxyPort;
			}
		} catch ( Exception e ) {
			proxyPort = -1;
			log( e );
		}
		log( "proxy port: " + proxyPort );
		return proxyPort;
	}  // public int getProxyPort( )
	
	public void setLogErrors( boolean logErrors ) {
		this.logErrors = logErrors;
	}
	
	// ##########
	// Initialization
	// ##########

	/**
	Performs initialization specific to all constructors.
	*/
	private void init( ) {
		// instantiate logs
		webPageLog = new Log( "webfile" ); 
		httpLog = new Log( "webhttp" ); 
		htmlTokensLog = new Log( "htmltokens" ); 

		resetPage( );
		urlString = "";
	}  // private void init( )

	/**
	Initializes the instance for another page.
	Note: do not reset the instance's user settings like receiveFilename.
	*/
	private void resetPage( ) {
		// Called only from init, so these are per-instance starting values. Later requests on the
		// same instance start from whatever the last one left, apart from the fields that
		// getRequestOk and openConnection set again.
		status = OkStatus;
		headerOnly = false;
		summaryOnly = false;
		dataOnly = false;
		inputStreamOnly = false;
		socket = null;
		timeoutThread = null;
		ins = null;
		inStream = null;
		outs = null;
		outStream = null;
		connectionClosed = false;
		contentCount = 0;
		lineCount = 0;
		startTimestamp = 0;
			startTime = 0;
			dnsTime = 0;
			connectionTime = 0;
			headerTime = 0;
			dataTime = 0;
		maxWait = DefaultMaxWait;
		currentDelimiters = DefaultDelimiters;
		url = null;
		parameters = null;
		httpMethod = HTTPGet;
		endOfHTML = false;
		pageTimedOut = false;
		httpReturnCode = 0;
		httpReturnCodeDescription = "";
		server = "";
		serverDate = "";
		lastModified = "";
		ifModifiedSince = "";
		contentType = "unknown";  // don't use application/octet-stream because not valid
		// -1 marks an unknown length, which endOfContent treats as no limit.
		contentLength = -1;
		redirectedLocation = "";
		followRedirections = true;
		followPermanentRedirections = true;
		html = new StringBuffer( "" );
		bodyText = new StringBuffer( "" );
		title = "";
		links = new String [ MaxLinks ];
		anchors = new HtmlAnchor[ MaxLinks ];
		images = new HtmlImage[ MaxLinks ];
		
		httpResponseHeaderTag = null;
			
		elements = new Vector( );
	}  // private void resetPage( )

	/**
	Gets the request from the server iff there will be data.
	@return true if got data
	*/
	private boolean getRequest( ) {
		boolean dataReceived = false;
		if ( headerOnly==true ) {
			log( "requesting head" );
		} else {
			log( "getting request" );
		}
		log( "            for " + urlString );

		url = makeUrl( urlString );  // new URL differs from request URL if proxy in effect
		if ( url==null ) {
			log( "unable to make url from: " + urlString );
		} else {
			// Taken before the auto-proxy attempt, because that attempt calls setProxy, which
			// leaves isProxySet true from then on.
			boolean getFromNoProxy = !isProxySet( );
			log( "url is " + url.toString( ) );

			// when proxy is set, try that first.
			if ( isProxySet( ) ) {
				dataReceived = getRequestOk( );
			}

			// default to use no proxy if it failed
			if ( dataReceived==false ) {
				if ( tryToAutoSetProxy==true ) {
					// registry may not have proxy or may not turn that off so might go thru next try also.
					// if proxy in registry doesn't work, try again without it.
					dataReceived = getRequestThruSelectedProxy( );
					// Cleared after one attempt, so each instance consults ProxySelector and the
					// registry at most once.
					tryToAutoSetProxy = false;
				}
				if ( dataReceived==false && getFromNoProxy==true ) {
					if ( isProxySet( ) ) {
						// the auto-set proxy did not work, so go direct
						disableProxy( );
						proxyActive = false;
					}
					dataReceived = getRequestOk( );
				}
			}
		}
		log( "got request: " + dataReceived );
		return dataReceived;
	}  // private boolean getRequest( )


	/**
	Gets the page if OK.
	@return true if got page ok.
	*/
	private boolean getRequestOk( ) {
		boolean dataReceived = false;
		boolean dataOk = true;
		boolean requiresAuthorization = false;
		String authorization = "";
		
		// A request that does not follow a redirect starts a new count of redirects.
		if ( !isRedirected( ) ) {
			redirectCount = 0;
		}
		httpReturnCode = 0;
		httpReturnCodeDescription = "";

		// check for username/password if proxy
		if ( isProxySet( ) ) {
			host = getProxyHost( );
			port = getProxyPort( );
			
			// if proxy, can use preemptive username/password
			if ( proxyUsername!=null && proxyUsername.length( )>0 &&
				proxyPassword!=null && proxyPassword.length( )>0 ) {
				// pre-emptive authorization
				requiresAuthorization = true;

				// Credentials are sent as "user:password" in Base64 with every proxied request,
				// not only after the proxy asks for them.
				authorization = Base64.toString( ( (proxyUsername+':'+proxyPassword)).getBytes( ) );
				log( "ready to send basic authorization with username and password" );

			}
			log( "using proxy" );
		} else {
			host = url.getHost( );
			port = url.getPort( );
		}
		// get port if not found yet
		if ( port==-1 ) {
			if ( urlString.startsWith( "https:" ) ) {
				port = HTTPSSocket;
			} else {
				port = HTTPSocket;
			}
		}

		log( "host is " + host );
		log( "port is " + port );

		// The deadline counts from here, so DNS lookup and connect time come out of maxWait.
		startTimestamp = ( new Date( ) ).getTime( );
			startTime = System.currentTimeMillis( );
			log( "start time stamp: " + startTimestamp );

		if ( dnsOk( host ) ) {
				dnsTime = ( new Date( ) ).getTime( );
			if ( openConnection( urlString ) ) {
					connectionTime = System.currentTimeMillis( );

				// Cleared before sending, so that endOfContent cannot cut the header short using
				// the previous page's length. rememberHeader sets the new length from the reply.
				contentCount = 0;
				contentLength = -1;
				connectionClosed = false;
				endOfHTML = false;
				pageTimedOut = false;
				requestPage( authorization );
				boolean responseOk;
				if ( requiresAuthorization ) {
					responseOk = proxyAuthOk( authorization );
				} else {
					responseOk = pageResponseOk( );
				}
				if ( responseOk ) {  // got OK request
						headerTime = System.currentTimeMillis( );

					if ( inputStreamOnly ) {  // returning data not closing
						dataReceived = true;
						log( "input stream only" );
					} else {
						if ( dataOnly ) {  // check last to allow dataOnly for others
							log( "getting data only" );
							dataOk = receiveData( );
						} else if ( contentIsHTML( ) && !headerOnly ) {
							log( "content is text and getting more than just header" );
							parse( );
						}
							dataTime = System.currentTimeMillis( );

						// A HEAD reply can announce a Content-length with no body. Parsing stops
						// at </html> without reading the rest. For these reasons, neither case
						// counts as incomplete.
						if ( contentLength>0 && contentCount<contentLength &&
							!headerOnly && !inputStreamOnly && !endOfHTML ) {
							status = "Data incomplete";
							logError( status );  // want to log to separate file
							log( status );
							dataReceived = false;
						} else if ( dataOk ) {
							dataReceived = true;
							log( "received data ok" );
						}
					}
				}
			}

			// close end if not input stream because calling method gets input stream
			if ( inputStreamOnly==false || dataReceived==false ) {
				// This also runs when openConnection failed, releasing a socket or timeout thread
				// left by a partial connect. After a successful inputStreamOnly request, the caller
				// owns the open socket instead.
				log( "calling close becausing !inputStreamOnly" );
				close( );
			}
		}

		log( "got request: " + dataReceived );
		return dataReceived;
	}  // private boolean getRequestOk( )

	/**
	Gets the page through a proxy picked by Java's ProxySelector.
	@return true if got page ok.
	*/
	private boolean getRequestThruSelectedProxy( ) {
		boolean dataReceived = false;
		try {
			URI uri = getUri( urlString );
			if ( uri!=null ) {
				boolean gotProxy = false;

				ProxySelector proxySelector = ProxySelector.getDefault( );
				if ( proxySelector==null ) {  // platform does not use it
					log( "No default proxy selector defined" );

				} else {
					List proxyList = proxySelector.select( uri );
					if ( proxyList==null ) {  // failed
						log( "No proxy list found" );
					} else {
						log( "Items in proxy list: " + proxyList.size( ) );

						// try a proxy or if unable to try next one
						for ( int i=0 ; i<proxyList.size( ) && gotProxy==false && dataReceived==false ; i++ ) {
							gotProxy = getNextProxy( proxyList, i );
							if ( gotProxy==true ) {
								dataReceived = getRequestOk( );
								if ( dataReceived==true ) {
									proxyAutoSet = true;
									log( "auto set proxy" );
								}
								log( "got request using " + proxyHost + ": " + dataReceived );
							}
						}
					}
				}

				// fall back to the proxy in the Windows registry
				if ( gotProxy==false && dataReceived==false &&
					OS.isWindows( ) && getWindowsProxy( )==true ) {
					// The registry is read only when the selector gave no usable proxy.
					dataReceived = getRequestOk( );
					if ( dataReceived==true ) {
						proxyAutoSet = true;
						log( "auto set proxy" );
					}
					log( "got request using " + proxyHost + ": " + dataReceived );
				}
			}
		} catch ( Exception e ) {
			dataReceived = false;
			log( e );
		}
		return dataReceived;
	}  // private boolean getRequestThruSelectedProxy( )

	private boolean getNextProxy( List proxyList, int index ) {
		boolean gotProxy;
		try {
			Proxy proxy = (Proxy)proxyList.get( index );
			// means don't use proxy
			if ( proxy.type( )==Proxy.Type.DIRECT ) {
				gotProxy = false;
				log( "direct connection" );
			} else {
				InetSocketAddress inetSocketAddress = (InetSocketAddress)proxy.address( );
				if ( inetSocketAddress==null ) {
					gotProxy = false;
					log( "no inet socket address" );
				} else {
					inetSocketAddress.getAddress( );
					// setProxy comes first so the host and port go to the http. or https. names it
					// selects. httpsProxy keeps its current value.
					setProxy( httpsProxy );
					setProxyHost( inetSocketAddress.getHostName( ) );
					setProxyPort( inetSocketAddress.getPort( ) );
					gotProxy = true;
					log( "found proxy host: " + proxyHost );
				}
			}
		} catch ( Exception e ) {
			gotProxy = false;
			log( e );
		}
		return gotProxy;
	}  // private boolean getNextProxy( List proxyList, int index )
	
	private boolean getWindowsProxy( ) {
		boolean gotProxy = false;
		try {
			if ( WindowsRegistry.getIntData( "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable" )==1 ) {
				String proxyServerLocation = WindowsRegistry.getData( "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer" );
				if ( proxyServerLocation!=null && proxyServerLocation.length( )>0 ) {
					URI uri = getUri( proxyServerLocation );
					if ( uri!=null ) {
						// The scheme decides https before host and port are written, for the same
						// property-prefix reason. A ProxyServer value without a port gives -1, and
						// the target's 80 or 443 is then used.
						setProxy( uri.getScheme( ).startsWith( "https" ) );
						setProxyHost( uri.getHost( ) );
						setProxyPort( uri.getPort( ) );
						gotProxy = true;
						log( "found proxy host in registry: " + proxyHost );
					}
				}
			} else {
				log( "no proxy or proxy is not enabled in registry" );
			}
		} catch ( Exception e ) {
			gotProxy = false;
			log( e );
		}
		return gotProxy;
	}  // private boolean getWindowsProxy( )

	private URI getUri( String location ) {
		URI uri = null;
		try {
			log( "getting uri for url: " + location );
			uri = new URI( location );
			log( "got uri for " + location );
		} catch ( URISyntaxException use ) {
			log( use );
			try {  // fallback is actually http
				String finalLocation = "http://" + location;
				log( "getting uri for final url: " + finalLocation );
				uri = new URI( finalLocation );
				log( "got uri for " + finalLocation );
			} catch ( Exception se ) {
				log( se );
			}
		}
		return uri;
	}  // private URI getUri( String location )
	
	/**
	Gets requested host IP from name.	
	*/
	private boolean dnsOk( String host ) {		
		// make sure got remote host name
		boolean dnsOk = false;
		if ( host!=null && host.length( )>0 ) {
			log( "checking DNS for host " + host );
			try {
				// if host is an IP, there is no DNS to lookup
				char firstChar = host.charAt( 0 );
				if ( firstChar>='0' && firstChar<='9' ) {
					dnsOk = true;
				} else {
					try {
						InetAddress.getLocalHost( );

						inetAddresses = InetAddress.getAllByName( host );

						dnsOk = true;

						int addressCount = inetAddresses.length;
						if ( addressCount>1 ) {
							logHTTP( host + " is a multi-homed host with " + addressCount + " addresses." );
						}
						for ( int i=0 ; i<addressCount ; i++ ) {
							logHTTP( host + " address: " + inetAddresses[ i ] );
						}
					} catch ( UnknownHostException dnse ) {
						dnsOk = false;
						status = "Unknown host (DNS error)";
						logError( status + ": " + host + ": " + dnse );
					}
				}
			} catch ( Exception ue ) {
				dnsOk = false;
				status = "Unknown local host";
				logError( status, ue );
			}
		} else {
			status = "Unknown local host";
			logError( status );
		}
		log( "dns ok: " + dnsOk );
		return dnsOk;
	}  // private boolean dnsOk( String host )
	
	/**
	Opens a connection to a URL to use it as a data stream.
	@return true if able to connect
	*/	
	private boolean openConnection( String urlString ) {
		logHTTP( "Opening connection" );

		// clear out the html buffer since will create new one for this page
		html = new StringBuffer( "" );			

		// Each attempt starts with status Ok, so status describes the latest attempt.
		status = "Ok";
		boolean connected = false;
		try {
			logHTTP( "Contacting HTTP server at " + host );
			
			if ( urlString.startsWith( "https:" ) ) {
				if ( JRE.getJavaVersion( ).compareTo( "1.5" )<0 ) {
					status = "The url requires Java 1.5 or later.";
					logError( status );
					throw new Exception( status );
				}

				logHTTP( "Java version has reliable ssl library" );
				SSLClient sslClient = null;
				try {
					logHTTP( "instantiating ssl client" );
					sslClient = new SSLClient( );
					logHTTP( "finished instantiation" );
				} catch ( Throwable t ) {
					log( t );
				}
				sslClient.addTrustMaterial( TrustMaterial.DEFAULT );
				logHTTP( "added default trust material" );
				logHTTP( "creating ssl socket" );
				socket = (SSLSocket)sslClient.createSocket( host, port );
				logHTTP( "ssl socket created" );
			} else {
				socket = new Socket( host, port );
				logHTTP( "socket created" );
			}

			// runs independent thread to detect page timed out
			logHTTP( "creating timeout thread" );
			// The connect happens before this thread exists, so the thread bounds only the reads
			// that follow.
			timeoutThread = new HTTPTimeoutThread( socket, timeOutTime( ) );
			logHTTP( "timeout thread created" );

			try {
				logHTTP( "Opening streams" );
				// Open binary stream from server
				ins = socket.getInputStream( );
				BufferedInputStream bufferedInputStream = new BufferedInputStream( ins );
				inStream = new DataInputStream( bufferedInputStream );

				// Open stream to send to server
				outs = socket.getOutputStream( );
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( outs );
				outStream = new PrintStream( bufferedOutputStream );
				connected = socket.isConnected( );

			} catch ( IOException ioe ) {
				status = "Unable to connect. Firewall blocking HTTP?";
				logError( "Unable to create HTTP stream", ioe );
			}
			
		} catch ( UnknownHostException uhe ) {
			status = "Unknown host";
			logError( status + ": " + host );
		} catch ( SocketException se ) {
			status = "HTTP server not available";
			logError( status + " at " + host );
		} catch ( Exception e ) {
			// Keeps a more specific status already set, such as the Java version message.
			if ( status.equals( OkStatus )==true ) {
				status = "Unable to connect to server";
			}
			logError( status, e );
		}
		
		// For a stream-only request, nothing else stops the timer after a failed connect.
		if ( timeoutThread!=null && !connected ) {
			timeoutThread.stopThread( );
			logHTTP( "stopped timeout thread" );
		}
		
		log( "connected: " + connected );
		return connected;
	}  // private boolean openConnection( String urlString )

	/**
	Requests file from server.
	*/	
	private void requestPage( String authorization ) {		
		log( "starting to request page" );

		String content = "";
		String method;  // must be "GET" or "POST"; leave out HEAD for user
		if ( headerOnly==true ) {
			method = HTTPHead;
		} else {
			method = httpMethod;
		}

		String requestedFile;
		// A proxy needs the absolute URL in the request line; a direct request sends only the path
		// and query.
		if ( isProxySet( ) ) {
			requestedFile = url.toString( );
		} else {
			requestedFile = trimReference( url.getFile( ) );
		}
		
		log( "requested url: " + requestedFile );

		// HTTP/1.0, so the server neither chunks the reply nor keeps the connection open after it
		output( method + " " + requestedFile + " HTTP/1.0" );
		output( "Host:" + url.getHost( ) );

		// just ask for version after we already got the old version
		if ( getIfModifiedSince( )!=null && getIfModifiedSince( ).length( )>0 ) {
			output( "If-Modified-Since: " + getIfModifiedSince( ) );
		}

		// Allowed mime types
		if ( dataOnly==true ) {
			acceptMimeType( "*/*" );
		} else {
			acceptMimeType( "www/source" );
			acceptMimeType( "text/html" );
			acceptMimeType( "text/plain" );
			acceptMimeType( "video/mpeg" );
			acceptMimeType( "image/jpeg" );
			acceptMimeType( "image/x-tiff" );
			acceptMimeType( "image/x-rgb" );
			acceptMimeType( "image/x-xbm" );
			acceptMimeType( "image/gif" );
			acceptMimeType( "application/postscript" );
			acceptMimeType( "application/bin" );
			acceptMimeType( "application/octet-stream" );
		}
		output( "User-Agent: " + UserAgent );

		// in case need basic proxy authorization
		if ( authorization.length( )>0 ) {
			sendProxyAuth( authorization );
		}
		
		// send username/password for website
		if ( webPageUsername!=null && webPageUsername.length( )>0 &&
			webPagePassword!=null && webPagePassword.length( )>0 ) {
			outputPrivately( "Authorization: Basic", Base64.toString( ( (webPageUsername+':'+webPagePassword)).getBytes( ) ) );
			log( "submitted web page authorization" );
		}
		
		// parameters must already be set for POST; getPage(String) is what sets it.
		if ( method.equalsIgnoreCase( HTTPPost ) ) {
			if ( parameters.length( )>0 ) {

				// encode parameters into a local copy, so a repeated request does not encode them again
				String[ ] nameValues = encodeParameters( parameters );
				String encoded = "";
				for ( int i=0 ; i<nameValues.length ; i++ ) {
					encoded += nameValues[ i ];
					encoded += "&";
				}
				if ( encoded.endsWith( "&" ) ) {
					encoded = encoded.substring( 0, encoded.length( ) - 1 );
				}

				output( "Content-type: application/x-www-form-urlencoded" );
				// Encoded pairs are ASCII, so their character count equals their byte count.
				output( "Content-length: " + encoded.length( ) );

				// blank line separates the headers from the form data
				//		key=value[&key=value]
				output( "" );
				output( encoded );
			} else {
				output( "Content-type: text/html" );
				output( "Content-length: 0" );
				output( "" );
			}
			outStream.print( content );
			outStream.flush( );
		} else {
			// GET document must end with a blank line.
			output( "" );
		}
		
		StringBuffer logMessage = new StringBuffer( "Sent " );
		logMessage.append( method );
		logMessage.append( " request for " );
		logMessage.append( urlString );
		logHTTP( logMessage.toString( ) );

		log( "finished requesting page" );
		return;
	}  // private void requestPage( )

	private void sendProxyAuth( String authorization ) {
		// Proxy-Authorization: Basic followed by the encoded username:password
		outputPrivately( "Proxy-Authorization: Basic", authorization );
		logHTTP( "Sent basic proxy authorization " );
	}
	
	private String [ ] encodeParameters( String parameters ) {
		String [ ] nameValuePairs = parameters.split( "\\&" );
		for ( int i=0 ; i<nameValuePairs.length; i++ ) {
			String [ ] nameValues = nameValuePairs[ i ].split( "=", 2 );
			if ( nameValues.length>1 ) {
				try {
					nameValues[ 0 ] = URLEncoder.encode( nameValues[ 0 ], "UTF-8" );
					nameValues[ 1 ] = URLEncoder.encode( nameValues[ 1 ], "UTF-8" );
					nameValuePairs[ i ] = nameValues[ 0 ] + "=" + nameValues[ 1 ];
				} catch ( Exception e ) {
					log( e ); // never happen
				}
			}
		}
		return nameValuePairs;
	}

	
	private void acceptMimeType( String mimeType ) {
		output( "Accept: " + mimeType );
	}
	
	/**
	Gets HTTP response from server.
	@return true if the return code is in the ok range
	*/
	private boolean pageResponseOk( ) {
		boolean responseOk = false;
		logHTTP( "Getting HTTP response" );
		
		try {
			httpReturnCode = getReturnCode( );
			if ( httpReturnCode>=MinOkReturnCode && httpReturnCode<=MaxOkReturnCode ) {
				responseOk = true;
			}

			logHTTP( "HTTP return code: " + httpReturnCode );
			log( "response ok: " + responseOk );

		} catch ( Exception e ) {
			status = "Unable to get response from server";
			logError( "Bad HTTP header", e );
		}
			
		lineCount = 0;
		contentCount = 0;
		
		logHTTP( "Finished getting HTTP response; ok: " + responseOk );
		return responseOk;
	}  // private boolean pageResponseOk( )
	
	/**
	Gets HTTP return code from HTTP header.
	<pre>
	HTTP/1.1 200 OK
	Date: Sat, 01 Jul 2000 02:23:13 GMT
	Server: Apache/1.2
	Accept-Ranges: bytes
	Last-Modified: Thu, 29 Jun 2000 01:28:10 GMT
	Connection: close
	Content-Type: text/html
	</pre>
	*/
	private int getReturnCode( ) {
		int returnCode = 0;
		logHTTP( "getting return code" );

			try {
				String headerLine = nextLineTrimmed( );
				if ( headerLine==null ) {
					logHTTP( "no next line" );
				} else {
					// HTTP version
					int firstSpacePos = headerLine.indexOf( ' ' );
					int secondSpacePos;
					if ( firstSpacePos>=0 ) {
						secondSpacePos = headerLine.indexOf( ' ', firstSpacePos+1 );  // find next space from first space
					} else {
						secondSpacePos = -1;
					}
					// A status line with no reason phrase, such as "HTTP/1.1 200", has no second
					// space and leaves the return code at 0.
					if ( firstSpacePos<0 || secondSpacePos<0 ) {
						status = "Got invalid status: " + headerLine;
						logError( status );
					} else {
						// HTTP return code e.g. "200 OK"
						try {

							// Example: "HTTP/1.1 200 OK" has spaces at 8 and 12, giving code "200"
							// and description "OK".
							returnCode = getNumber( headerLine.substring( firstSpacePos + 1, secondSpacePos ) );
							httpReturnCodeDescription = headerLine.substring( secondSpacePos + 1 ).trim( );
							logHTTP( "HTTP return code: \"" + returnCode + " " + httpReturnCodeDescription + "\"" );
							if ( returnCode>=MinOkReturnCode && returnCode<=MaxOkReturnCode ) {
								logHTTP( "good return code" );
							} else if ( returnCode==AuthRequired ) {
								logHTTP( "authorization required" );
							} else if ( returnCode==BadRequest ) {
								logHTTP( "bad request" );
							} else if ( returnCode==PermanentlyMovedCode &&
								followPermanentRedirections ) {
								logHTTP( "Redirected permanently" );
							} else if ( returnCode==TemporarilyMovedCode &&
								followRedirections ) {
								logHTTP( "Redirected temporarily" );
							} else {
								// A 301 or 302 whose follow flag is off is reported here as a bad
								// code. The header is still scanned below.
								status = "Bad return code: " + headerLine;
								logHTTP( status );
								logError( status );
							}

							// The header is read for every well-formed status line, errors
							// included, so Location and Content-length are available for redirects
							// and for the body.
							List httpHeader = scanHeader( );
							httpResponseHeaderTag = new HtmlTag( "httpHeader", httpHeader );
							rememberHeader( httpResponseHeaderTag );

						} catch ( Exception e ) {
							if ( headerLine==null ) {
								status = "Header incomplete";
								logError( status );
							} else {
								status = "Got invalid status: " + headerLine;
								logError( status, e );
							}
						}
					}
				}
			} catch ( Exception e ) {
				status = "Bad header received";
				logError( status, e );
			} 

			// Resetting here makes contentCount and lineCount start with the body. That way they
			// compare against Content-length, and error logs get body line numbers.
			lineCount = 0;
			contentCount = 0;
			logHTTP( "Finished getting return code: " + returnCode );
			return returnCode;
	}  // private int getReturnCode( )
		
/**
Parses the file into text, tags and comments.
*/
	private void parse( ) {
		logParse( "Starting parse" );

		while ( parseDone( )==false ) {
				scanToTagStart( );
				HtmlTag tag = scanTag( );

				// identified frequently found tags first
				if ( tag==null ) {
					// ignore--tag has no name
				} else if ( tag.nameIs( "a" ) || tag.nameIs( "anchor" ) || tag.nameIs( "area" ) ) {
					scanAnchor( tag );
				} else if ( tag.nameIs( "/a" ) || tag.nameIs( "/anchor" ) || tag.nameIs( "/area" ) ) {
					scanEndAnchor( );
				} else if ( tag.nameIs( "img" ) ) {
					scanImage( tag );
				} else if ( tag.nameIs( "title" ) ) {
					scanTitle( );
				} else if ( tag.nameIs( "/title" ) ) {
					scanEndTitle( );
				} else if ( tag.nameIs( "body" ) ) {
					scanBody( );
				} else if ( tag.nameIs( "/body" ) ) {
					scanEndBody( );
				} else if ( tag.nameIs( "/html" ) && contentIsHTML( ) ) {
					endOfHTML = true;
				}

				webPageLog.flush( );
				Thread.yield( );  // let other thread run

			}  // end while loop
		logParse( "Ending parse" );
	}  // private void parse( )

	private boolean parseDone( ) {
		boolean done = endOfHTML || ( endOfContent( ) && !moreTokens( ) );
		if ( done==false ) {
			// A summary stops once 250 characters of body text are collected, leaving the rest of
			// the page unread.
			done = summaryOnly && getLeadingText( ).length( )>=LeadingTextLength;
		}
		if ( done==false ) {
			done = moreTokens( )==false;
		}
		return done;
	}  // private boolean parseDone( )
			
	private List scanHeader( ) {
		List attributes = null;  // wait until created for attributes
		String headerLine = nextLineTrimmed( );
		// Stops at the blank line that ends the header, or at end of data. Lines without a colon
		// or with an empty name are skipped. Returns null when no field was found.
		while ( headerLine!=null && headerLine.length( )>0 ) {
			int colonPos = headerLine.indexOf( ':' );
			if ( colonPos>=0 ) {
				// name can contain dash, eh
				String name = headerLine.substring( 0, colonPos ).trim( );
				String value = headerLine.substring( colonPos+1 ).trim( );
				if ( name.length( )>0 ) {
					if ( attributes==null ) {
						attributes = new Vector( );
					}
					attributes.add( new HtmlAvPair( name, value, false ) );
				}
			}
			headerLine = nextLineTrimmed( );
			Thread.yield( );
		}
		logParse( "Scanned HTTP header" );
		return attributes;
	}  // private List scanHeader( )
	
	private void rememberHeader( HtmlTag httpTag ) {
		// get header for information sake
		server = getHttpHeaderString( httpTag, "Server" );
		serverDate = getHttpHeaderString( httpTag, "Date" );
		lastModified = getHttpHeaderString( httpTag, "Last-modified" );
		// A reply without Content-type leaves contentType empty, so contentIsHTML is false and the
		// page is not parsed.
		contentType = getHttpHeaderString( httpTag, "Content-type" );
		redirectedLocation = getHttpHeaderString( httpTag, "Location" );
		contentLength = getHttpHeaderInt( httpTag, "Content-length" );

		log( "server: " + server );
		if ( redirectedLocation!=null && redirectedLocation.length( )>0 ) {
			log( "redirected location: " + redirectedLocation );
		}
		// Progress gets a total only when the length is known.
		if ( contentLength>0 && webFileProgress!=null ) {
			webFileProgress.setTotalBytes( contentLength );
			log( "content length: " + contentLength );
		}
	}
	
	private String getHttpHeaderString( HtmlTag httpTag, String name ) {
		HtmlAvPair nameValue = httpTag.getAvPair( name );
		String valueString;
		if ( nameValue!=null ) {
			valueString = nameValue.getValue( );
		} else {
			valueString = "";
		}
		return valueString;
	}
	
	private int getHttpHeaderInt( HtmlTag httpTag, String name ) {
		String intString = getHttpHeaderString( httpTag, name );
			int valueInt;
		try {
			// A missing header gives "", which fails to parse, so -1 means absent or not a number.
			// Values above Integer.MAX_VALUE also give -1.
			valueInt = (new Integer( intString )).intValue( );
		} catch ( NumberFormatException nfe ) {
			valueInt = -1;
		}
			return valueInt;
	}
	
	private void scanAnchor( HtmlTag tag ) {
		logParse( "Scanning anchor" );
		inAnchor++;

		// get URL from href target
		HtmlAvPair hrefAttribute = tag.getAvPair( "href" );
		if ( hrefAttribute!=null && hrefAttribute.getValue( )!=null ) {
			anchor = new HtmlAnchor( );
			anchor.setHref( hrefAttribute.getValue( ) );
			if ( linkCount<MaxLinks ) {
				links[ linkCount++ ] = hrefAttribute.getValue( );
			}
		} else {
			anchor = null;
			logError( "Error: empty anchor" );
		}
		// The text seen so far is set aside and cleared, so the anchor's own text can be read
		// alone; scanEndAnchor puts both back.
		preAnchorBodyText = new String( bodyText );
		clearBodyText( );
		// text and target are saved upon exit
		}  // private void scanAnchor( )
	
	private void scanEndAnchor( ) {
		// get text of link in case it's being followed
		if ( inAnchor>0 ) {
			inAnchor--;
			if ( anchor!=null ) {
				anchor.setText( bodyText.toString( ).trim( ) );
			}

			// restore the text before the anchor and add the anchor's text
			clearBodyText( );
			appendBodyText( preAnchorBodyText );
			if ( anchor!=null ) {
				appendBodyText( anchor.getText( ) );
			}

			// Anchors past MaxLinks are dropped without a message.
			if ( anchor!=null && anchorCount<MaxLinks ) {
				anchors[ anchorCount++ ] = anchor;
			}
		} else {
			String msg = "Error: end of anchor without start";
			logError( msg );
			log( htmlTokensLog, msg );
		}
		logParse( "Scanned anchor" );
	}  // private void scanEndAnchor( )
	
	private void scanImage( HtmlTag tag ) {
		logParse( "Scanning image" );
		inImage++;

		// get URL image
		HtmlAvPair hrefAttribute = tag.getAvPair( "src" );
		if ( hrefAttribute!=null && hrefAttribute.getValue( )!=null ) {
			HtmlImage image = new HtmlImage( );
			image.setSrc( hrefAttribute.getValue( ) );
			if ( imageCount<MaxLinks ) {
				images[ imageCount++ ] = image;
			}
		}
		logParse( "Scanned image" );
	}  // private void scanImage( )

	private void scanTitle( ) {
		if ( inTitle || !title.equals( "" ) ) {
			logError( "Error: Unexpected start of title" );
		}
		inTitle = true;

		// Clearing drops body text gathered before the title; it is not restored.
		clearBodyText( );
		// text is saved upon close title tag
	}  // private void scanTitle( )
	
	private void scanEndTitle( ) {
		if ( inTitle==false ) {
			String msg = "Error: end of title without start";
			logError( msg );
			log( htmlTokensLog, msg );
		}
		inTitle = false;

		// get title
		title = new String( bodyText.toString( ).trim( ) );
		clearBodyText( );
	}  // private void scanEndTitle( )

	private void scanBody( ) {
		if ( inBody ) {
			logError( "Error: Unexpected start of body" );
		}
		inBody = true;
		
	}  // private void scanBody( )
	
	private void scanEndBody( ) {
		if ( inBody==false ) {
			String msg = "Error: end of body without start";
			logError( msg );
			log( htmlTokensLog, msg );
		}
		inBody = false;
	}  // private void scanEndBody( )
	
/**
Puts all text until start of a tag without processing tokens.
*/
	private void scanToTagStart( ) {
		StringBuffer text = new StringBuffer( "" );
		String token = skipComments( text );
		// skipComments turns a whole "<!...>" into " ", so the loop continues past it; only a real
		// tag start returns "<".
		while ( !token.equals( "<" ) && moreTokens( ) ) {
			text.append( token );
			token = skipComments( text );
		}
		// save text for later parsing and/or viewing
		saveText( text ); 
	}  // private void scanToTagStart( )
	
/**
Tries to get tag.
*/
	private HtmlTag scanTag( ) {
		HtmlTag tag = null;
		logParse( "Scanning tag" );

		// first name of tag
		String name = null;
		
		List attributes = null;
		String token;
		// All tokenizers return delimiters as tokens, so '=', '"', '>' and each space arrive as
		// their own tokens. Example: a href="x"> yields a, space, href, =, ", x, ", >.
		token = nextToken( TagDelimiters );
		if ( !token.equals( ">" ) ) {
			name = new String( token );
		}
		String pushedBack = null;
		while ( !token.equals( ">" ) && moreTokens( ) ) {

			String attribute = null;
			String value = null;
			boolean quoted = false;
		
			if ( pushedBack!=null ) {
				token = pushedBack;
				pushedBack = null;
			} else {
				token = nextMeaningfulToken( );
			}

			// note may be > if web page is bad syntax like "color *="
			if ( !token.equals( ">" ) ) {

				// name=value
				attribute = new String( token );  // attribute name
				
				token = nextMeaningfulToken( );
				if ( token.equals( "=" ) && moreTokens( ) ) {
					token = nextMeaningfulToken( );
			
					if ( token.equals( "\"" ) ) {
						quoted = true;
						value = scanString( );
					} else {
						if ( token.equals( ">" ) ) {
							logParse( "Expected value after \"" + attribute + "=\"" );
						} else {
							value = token;
						}
					}

				} else {  // is property not name=value
					// A bare attribute such as "disabled" gets a null value, and the token after
					// it is replayed as the next attribute name.
					if ( !token.equals( ">" ) ) {
						pushedBack = token;
					}
				}
				
				if ( attribute.length( )>0 ) {
					if ( attributes==null ) {
						attributes = new Vector( );
					}
					attributes.add( new HtmlAvPair( attribute, value, quoted ) );
				}
			}
			Thread.yield( );  // let other thread run
		}

		// ignore tags that have no name
		if ( name!=null ) {
			tag = new HtmlTag( name, attributes );
			elements.add( new HtmlElement( tag ) );
		}
		
		logParse( "Scanned tag" );
		return tag;
	}  // private HtmlTag scanTag( )
	
	/**
	Collects the text up to the end of the current tag.
	*/
	private StringBuffer scanToTagEnd( ) {
		StringBuffer text = new StringBuffer( "" );
	
		if ( moreTokens( ) ) {
			String token = nextToken( TagDelimiters );
			while ( !token.equals( ">" ) && moreTokens( ) ) {
				// append token to text
				text.append( token );
				token = nextToken( TagDelimiters );
			}
			// don't bother with appending ">"
		}
		return text;
	}  // private StringBuffer scanToTagEnd( )
	
	// append text that's not HTML
	private String skipComments( StringBuffer text ) {
		String token;

		token = nextToken( DefaultDelimiters );
		if ( token.equals( "<" ) ) {
			// only HTML tags start with <, eh
			// save non-tag text for writing or analyzing later
			saveText( text );

			String next = nextToken( DefaultDelimiters );
			if ( next.equals( "!" ) ) {
				logParse( "Started comment (or Doctype)" );
				// Everything after "<!" up to the next '>' becomes one HtmlComment, so DOCTYPE
				// lands here too.
				HtmlComment comment = new HtmlComment( scanToTagEnd( ).toString( ) );
				HtmlElement element = new HtmlElement( comment );
				elements.add( element );
				token = " ";
			} else {
				// not a comment; push back token
				pushBackToken( next );
				token = "<";  // not comment, eh
			}
		}

		return token;
	}  // private String skipComments( StringBuffer text )
	
	private String scanToEndComment( ) {
		boolean done = false;
		String token = "";
		while ( done==false ) {
			while ( !token.equals( "-" ) && moreTokens( ) ) {
				token = nextToken( );
			}

			// got start end comment ->
			if ( moreTokens( ) ) {
				token = nextToken( );
				if ( token.equals( "-" ) ) {

					while ( token.equals( "-" ) && moreTokens( ) ) {
						token = nextToken( );
					}
					// still on > if got end comment

					if ( token.equals( ">" ) ) {
						done = true;
					}
				}
			}
			Thread.yield( );  // let other thread run
		}
		return token;
	}  // private String scanToEndComment( )
	
	private String scanString( ) {
		logParse( "Started string" );
		
		String startDelimiters = currentDelimiters;
		
		StringBuffer string = new StringBuffer( "" );
		String token = "";

		if ( moreTokens( ) ) {
			token = nextToken( StringDelimiters );
			while ( !token.equals( "\"" ) && moreTokens( ) ) {
				string.append( token );
				// The backslash is kept: a\"b in the page gives the value a\"b, and the escaped
				// quote does not end the string.
				if ( token.equals( "\\" ) && moreTokens( ) ) {
					// assume next character is special one being escaped
					string.append( nextToken( ) );
				} // check escaping
				token = nextToken( );
			}
			logParse( "String: \"" + string + "\"" );
		}
		
		if ( !token.equals( "\"" ) ) {
			logParse( "Unexpected end of string: \"" + string + "\"" );  // passed end quote anyway
		}
		
		// restore previous delimiters
		currentDelimiters = startDelimiters;
		logParse( "Ended string" );
		
		return string.toString( );
	}  // private String scanString( )
	
	/**
	Scans a quoted url after an equals sign and saves it as a link.
	*/
	private String scanUrl( ) {
		StringBuffer url = new StringBuffer( "" );
		String token = "";
		
		logParse( "Started url" );
		while ( !token.equals( "=" ) && moreTokens( ) ) {
			token = nextToken( );
		}
			
		if ( token.equals( "=" ) ) {
			while ( !token.equals( "\"" ) && moreTokens( ) ) {
				token = nextToken( );
			}
			if ( token.equals( "\"" ) ) {
				url.append( scanString( ) );
				logParse( "Link: \"" + url + "\"" );
				if ( linkCount<MaxLinks ) {
					links[ linkCount++ ] = url.toString( );
				} else {
					if ( reportedTooManyLinks==false ) {
						logError( "Too many links." );
						reportedTooManyLinks = true;
					}
				}
			}
		}
		logParse( "Ended url" );
		
		return url.toString( );
	}  // private String scanUrl( ) 
	
	/**
	@param text is the text found before a tag; cleared once saved
	*/
	private void saveText( StringBuffer text ) {
		// Text outside body and title is kept only when it is all white space, and appendBodyText
		// then keeps just its tabs and newlines. Text that is not saved stays in the caller's
		// buffer.
		String textString = text.toString( ); 

		// save body or title text, or text that is only white space
		if ( bodyTextOk( ) || ( textString.length( )>0 && textString.trim( ).length( )<=0 ) ) {
			// body text is leading text users expect to search
			appendBodyText( textString );
			HtmlText htmlText = new HtmlText( textString );
			HtmlElement element = new HtmlElement( htmlText );
			elements.add( element );

			text.setLength( 0 );
		}
		
	}  // private void saveText( StringBuffer text )
	
	private void appendBodyText( String text ) {
		if ( bodyTextOk( ) ) {
			// previous is "hello" and want to append " bye"
			String string = bodyText.toString( );
			// Example: "hello" then "world" gives "hello world", but "hello." then "world" gives
			// "hello.world".
			if ( string.length( )>0 &&
				Character.isLetter( string.charAt( string.length( ) - 1 ) ) &&
				!string.endsWith( " " ) ) {
				bodyText.append( " " );
			}
			bodyText.append( text );
		} else {
			StringTokenizer tokens = new StringTokenizer( text, " \t\r\n", true );
			while ( tokens.hasMoreTokens( ) ) {
				String token = tokens.nextToken( );
				if ( token.trim( ).length( )>0 ) {
					logError( "Error: Unexpected text \"" + token + "\"" );
				} else {
					if ( token.equals( "\t" ) ) {
						bodyText.append( token );
					} else if ( token.equals( "\n" ) ) {
						// A newline becomes the platform line separator; spaces and carriage
						// returns are dropped.
						bodyText.append( System.getProperty( "line.separator" ) );
					}
				}
				Thread.yield( );  // let other thread run
			}
		}
	}
	
	private void clearBodyText( ) {
		bodyText = new StringBuffer( "" );
	}
	
	private boolean bodyTextOk( ) {
		return inBody || inTitle;
	}
	
	private String nextToken( String delimiters ) {
		currentDelimiters = delimiters;
		return nextToken( );
	}
	
	private String nextToken( ) {
		String token;
		// A pushed-back token is returned even when moreTokens would report false, and it is not
		// re-split with the new delimiters.
		if ( pushedBackToken!=null ) {
			token = pushedBackToken;
			pushedBackToken = null;
		} else if ( moreTokens( ) ) {
			token = new String( tokens.nextToken( currentDelimiters ) );
			log( htmlTokensLog, token );
			logParse( token );
		} else {
			token = "";
			log( htmlTokensLog, token );
		}
		return token;
	}
	
	// get more lines until one has tokens
	private boolean moreTokens( ) {
		// This can block while the next line is read from the socket.
		refreshTokens( );
		return tokens!=null && tokens.hasMoreTokens( );
	}
	
	// get more lines until one has tokens
	private void refreshTokens( ) {
		if ( tokens==null || !tokens.hasMoreTokens( ) ) {
			htmlLine = nextLine( );
			// An empty line yields no tokens, so reading goes on to the next one. The raw line,
			// line end included, is added to html.
			while ( htmlLine!=null && ( tokens==null || !tokens.hasMoreTokens( ) ) ) {
				// keep running tally of the html
				html.append( htmlLine );
				tokens = new StringTokenizer( htmlLine, currentDelimiters, true );
				if ( !tokens.hasMoreTokens( ) ) {
					htmlLine = nextLine( );
				}
				Thread.yield( );  // let other thread run
			}
		}
	}

	private void pushBackToken( String token ) {
		this.pushedBackToken = token;
	}
	
	// skip white space
	private String nextMeaningfulToken( ) {
		String token;
		// Starting from " " makes the loop read at least once. At end of data, the result is " ".
		token = " ";
		while ( moreTokens( ) &&
			( token.equals( " " ) || token.equals( "\t" ) ||
			  token.equals( "\r" ) || token.equals( "\n" ) ) ) {
			token = nextToken( );
		}
		return token;
	}
	
	// reads all characters until next end-line character and trims them
	private String nextLineTrimmed( ) {
		String line = nextLine( );
		String trimmedLine;
		if ( line!=null ) {
			trimmedLine = line.trim( );
		} else {
			trimmedLine = null;
		}
		return trimmedLine;
	}

	// reads all characters until next end-line character 
	// Supports CR, LF, or CR LF for return
	// Consumes the byte after a CR; the last byte read is kept at the end of the line.
	private String nextLine( ) {
		String line = null;
		// Returning null here is what stops refreshTokens and scanHeader once the page has ended
		// by </html> or by content.
		if ( endOfHTML==true || endOfContent( ) ) {
			if ( endOfHTML==true ) {
				logHTTP( "Requested line after end of HTML" );
			} else {
				logHTTP( "Requested line after end of content" );
			}
			// return null
		} else {
			try {
				int byteIndex = 0;

				// read unknown length of line into buffer
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream( );
				byte b = nextByte( );
				while ( b!=13 && b!=10 && !endOfContent( ) ) {
					byteBuffer.write( b );
					b = nextByte( );
					byteIndex++;
					if ( byteIndex%10000==0 ) {
						Thread.yield( );  // let other thread run
					}
				}

				// CR LF is CR+LF line separator
				if ( b==13 && !endOfContent( ) ) {
					b = nextByte( );
				}
				// Example: "HTTP/1.1 200 OK" followed by CR LF comes back as "HTTP/1.1 200 OK"
				// with an LF at the end, which is why header lines are trimmed. After a lone CR,
				// the following byte takes the LF's place. When Content-length is reached in the
				// middle of a line, the last byte read ends the line and is kept.
				byteBuffer.write( b );

				// create string
				line = new String( byteBuffer.toByteArray( ) );
				
			} catch ( HTTPTimeoutException hte ) {
				log( hte );
				// will be identified by status message, eh
			} catch ( Exception e ) {
				logError( "Error reading line", e );
			} 
			if ( line==null ) {
				logHTTP( "No more data" );
			} else {
				lineCount++;
				logHTTP( "In: " + line );
			}
		}
		return line;
	}  // private String nextLine( )
	
	// read bytes as is w/o conversion to unicode or ascii values
	private byte nextByte( ) throws HTTPTimeoutException, IOException {  // returns a byte
		byte b = 0;
		// Checked before every byte, so data that keeps arriving slowly still stops at the
		// deadline. A read that blocks outright is ended by the timeout thread closing the socket.
		if ( timedOut( ) ) {
			status = TimedOutStatus;
			logHTTP( status );
			throw new HTTPTimeoutException( TimedOutStatus );
		}
		try {
			// Once the connection is marked closed, every call returns 0 without reading or
			// counting, and endOfContent reports true.
			if ( connectionClosed==false ) {
				// read byte
				b = inStream.readByte( );
				contentCount++;
			}
		} catch ( Exception e ) {
			// usually get from abrupt close
			connectionClosed = true;
			logError( e );
		}
		return b;
	}  // private byte nextByte( )
	
	
	private boolean receiveData( ) {
		log( "Receiving data . . ." );

		boolean receivedOk = true;

		// receive data into named file
		String outputFilename;
		if ( receiveFilename==null ) {
			// Without receiveFilename, the data goes to TempFilename relative to the working
			// directory and overwrites any earlier file.
			outputFilename = TempFilename;
		} else {
			outputFilename = receiveFilename;
		}
		try {
			File file = new File( outputFilename );
			OutputStream fileOutputStream = new FileOutputStream( file );
			try {

			// receive data until empty or timed out
			while ( receivedOk && ( inStream.available( )>0 || endOfContent( )==false ) && timedOut( )==false ) {
				try {
					byte[ ] fileArray = new byte[ 50000 ];  // large enough buffer to be efficient
					int bytesRead = inStream.read( fileArray );
					if ( bytesRead>0 ) {
						try {
							fileOutputStream.write( fileArray, 0, bytesRead );
							contentCount += bytesRead;
						} catch ( Exception e ) {
							receivedOk = false;
							status = "Error writing data to file";
							logError( status, e );
						}

						if ( webFileProgress!=null ) {
							webFileProgress.setBytesReceived( contentCount );
						}
					} else {
						connectionClosed = true;
						logHTTP( "no bytes received" );
					}
				} catch ( Exception e ) {
					receivedOk = false;
					connectionClosed = true;
					status = "Error receiving data";
					logError( status, e );
				}
				
				Thread.yield( );  // let other threads run
			}
			
			} finally {
				fileOutputStream.close( );
			}
			if ( webFileProgress!=null ) {
				// The total is replaced by the bytes actually written, which differs from
				// Content-length when the reply was cut short.
				webFileProgress.setTotalBytes( contentCount );
				webFileProgress.setDone( true );
			}
			log( "Received " + contentCount + " bytes" );

		} catch ( Exception e ) {
			receivedOk = false;
			logError( "Unable to receive data to file " + outputFilename + ": " + e );
		}
		
		return receivedOk;
	}  // private boolean receiveData( )

	// # # # # #
	// timing methods
	// # # # # #
	
	private boolean timedOut( ) {
		// Once set, the flag is not recomputed.
		if ( pageTimedOut==false ) {
			pageTimedOut = ( (new Date( )).getTime( )>timeOutTime( ) );
			if ( pageTimedOut ) {
				status = TimedOutStatus;
				logError( status );
			}
		}
		return pageTimedOut;
	}  // private boolean timedOut( )

	/**
	 * Example: with the default maxWait of 300000 ms, a request started at time t times out after
	 * t + 300000 ms.
	 */
	long timeOutTime( ) {
		return startTimestamp + getMaxWait( );
	}  // long timeOutTime( )

	boolean endOfContent( ) {
		// A contentLength of zero or less means the length is unknown, so only a closed connection
		// or a missing stream ends the content. contentCount counts body bytes only, because it is
		// reset after the header. With Content-length 500, the end comes after 500 body bytes.
		boolean atEnd = connectionClosed || inStream==null ||
			( contentLength>0 && contentCount>=contentLength );
		return atEnd;
	}  // boolean endOfContent( )

	// ##########
	// General procedures
	// ##########
	
	URL makeUrl( String urlString ) {
		URL newUrl;
		try {
			newUrl = new URL( urlString );
			if ( webFileProgress!=null ) {
				webFileProgress.setUrl( newUrl );
			}
		} catch ( MalformedURLException mue ) {
			try {
				// try again as local file
				newUrl = new URL( "file", "", urlString );
				if ( webFileProgress!=null ) {
					webFileProgress.setUrl( newUrl );
				}
			} catch ( MalformedURLException fue ) {
				logError( "Bad url \"" + urlString + "\"", mue );
				newUrl = null;
			}
		} 
		
		return newUrl;
	}  // URL makeUrl( String )
	
	// returns url without #
	String trimReference( String urlString ) {
		// get file and reference
		int poundPos = urlString.indexOf( '#' );
		// Example: "/a.html#top" gives "/a.html", and "#top" gives an empty string.
		if ( poundPos==0 ) {
			// entire file is reference; doesn't need name
			urlString = "";
		} else if ( poundPos>0 ) {
			// want file; not need reference
			urlString = urlString.substring( 0, poundPos );
		}  // else leave original string
		return( urlString );
	}  // String trimReference( String )
	
	private void output( String s ) {
		logHTTP( "Out: " + s );
		_output( s );
	}
	
	// encoded credentials are not written to the log
	private void outputPrivately( String prefix, String s ) {
		logHTTP( prefix + ": " + s.length( ) + " encoded characters" );
		_output( prefix + " " + s );
	}

	private void _output( String s ) {
		// Every line ends with CR LF and is flushed at once. An empty string writes the blank line
		// that ends the header block.
		outStream.print( s + "\r\n" );
		outStream.flush( );
	}

	private int getNumber( String numberString ) {
		int number = -1;
		try {
			number = Integer.parseInt( numberString );
		} catch ( Exception e ) {
			number = -1;
		}
		return number;
	}

	// replaces line breaks with spaces
	private String logMessage( String message ) {
		String logMessage = message;
		// Keeps each message on one log line: "a\r\nb" becomes "a  b".
		logMessage = logMessage.replace( '\r', ' ' );
		logMessage = logMessage.replace( '\n', ' ' );
		StringBuffer toLog = new StringBuffer( );
		toLog.append( logMessage );
		return toLog.toString( );
	}
	
	private void logHTTP( String message ) {
		log( httpLog, message );
	}  // private void logHTTP( String )
	
	
	// log parsing activity
	private void logParse( String msg ) {
	}  // private void logParse( String )
	
	private void log( Log log, String message ) {
		log.write( logMessage( message ) );
	}
	
	private void log( String message ) {
		String toLog = logMessage( message );

		// log to file
		webPageLog.write( toLog );
	}
	
	// log if exception
	private void log( Exception e ) {
		log( "Exception", e );  // for file
		logError( e );
	}  // private void log( Exception )
	
	// log if exception
	private void log( Throwable t ) {
		log( "Throwable", t );  // for file
		logError( t );
	}  // private void log( Throwable )
	
	// log if exception
	private void log( String message, Throwable t ) {
		StringBuffer line = new StringBuffer( message );
		line.append( ": " );
		line.append( t );
		log( line.toString( ) );

		// Goes to the page log, to stderr and to the error log.
		System.err.println( line.toString( ) );
		logError( line.toString( ) );
	}  // private void log( String message, Throwable t )
	
	// log if error
	private void logError( String message ) {
		if ( logErrors && ErrorLog.getLog( )!=null ) {
			// lineCount restarts after the HTTP header, so the appended number is a body line.
			if ( lineCount>0 ) {
				// supply line number because exception does not have that
				ErrorLog.getLog( ).write( logMessage( message ) + ": Line " + lineCount );
			} else {
				ErrorLog.getLog( ).write( logMessage( message ) );
			}
		}
	}  // private void logError( String message )

	// log if error
	private void logError( Exception e ) {
		if ( logErrors && ErrorLog.getLog( )!=null ) {
			ErrorLog.getLog( ).write( e );
		}
	}  // private void logError( Exception e )

	// log if error
	private void logError( Throwable t ) {
		if ( logErrors && ErrorLog.getLog( )!=null ) {
			ErrorLog.getLog( ).write( t );
		}
	}  // private void logError( Throwable t )

	// log if error
	private void logError( String message, Exception e ) {
		logError( message );
		logError( e );
	}  // private void logError( String message, Exception e )
	
	
	/** Used to detect if page is timed out.
	 This is needed because connection hangs can occur while reading.
	*/
	private class HTTPTimeoutThread extends Thread {
		static final long OneSecond = 1000L;  // milliseconds

		private Socket socket = null;
		private long timeOutTime = 0;
		private boolean timedOut = false;
		private volatile boolean active;

		/**
		 * Starts at once. The deadline is an absolute time, so it already includes DNS and connect
		 * time.
		 */
		HTTPTimeoutThread( Socket newSocket, long newTimeOutTime ) {
			socket = newSocket;
			timeOutTime = newTimeOutTime;
			active = true;
			start( );
		}

		@Override
		public void run( ) {
			timedOut = false;
			long checkTime = ( new Date( ) ).getTime( );

			try {
				// has waits in case server just takes a long time to get first (and rest) of data
				while ( timedOut==false && active==true ) {
					try {
						// check about once a second
						sleep( OneSecond );
					} catch ( InterruptedException ie ) {
						// An interrupt only cuts one sleep short; the loop goes on until the
						// deadline or stopThread.
						WebFile.this.log( ie );
					}

					timedOut = ( (new Date( )).getTime( )>timeOutTime );

					Thread.yield( );  // let other thread run
				}
				
				// if not stopped externally, close the socket
				if ( active==true ) {
					// Closing the socket breaks a read that is blocked; nextByte then sees the
					// failure and marks the connection closed.
					socket.close( );
					WebFile.this.logHTTP( "timeout thread closed socket" );
				}
				
			} catch ( Exception e ) {
				WebFile.this.log( e );
			}
		}  // public void run( )

		public boolean isTimedOut( ) {
			return timedOut;
		}

		/**
		 * Only clears the flag. The thread exits when it next wakes, up to a second later, without
		 * closing the socket.
		 */
		public synchronized void stopThread( ) {
			active = false;
		}  // end stopThread( )

	}  // nested class HTTPTimeoutThread


	/** Thrown when page takes too long to download; status is Timed out.
	 */
	private class HTTPTimeoutException extends Exception {
		HTTPTimeoutException( String message ) {
			super( message );
		}
	}  // nested class HTTPTimeoutException
	
}  // end class WebFile

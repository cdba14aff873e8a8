package com.velsavia.platform;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * An XML parser error handler: warnings are printed, errors and fatal errors are thrown, so that
 * a document that fails validation is rejected.
 */
public final class XmlErrorHandler implements ErrorHandler
{
    /**
     * The one instance.
     */
    public static final XmlErrorHandler HANDLER = new XmlErrorHandler();

    private XmlErrorHandler()
    {
    }

    @Override
    public void warning(SAXParseException e)
    {
        System.err.println("XML warning at line " + e.getLineNumber() + ": " + e.getMessage());
    }

    @Override
    public void error(SAXParseException e) throws SAXParseException
    {
        throw e;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXParseException
    {
        throw e;
    }
}

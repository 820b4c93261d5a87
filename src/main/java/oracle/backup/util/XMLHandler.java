package oracle.backup.util;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
    A SAX 2 XML reader base class. A derived class implements
    handleToken(String name,String value) to handle each element. Nested
    elements are currently not handled properly by this base class.

 */
public abstract class XMLHandler extends DefaultHandler
{
    private XMLReader xr;
    private StringBuffer currText = new StringBuffer();
    private String tok;

    /**
     * Element 0 of the stack trace is getStackTrace itself, so the logger name is that class, not
     * XMLHandler.
     */
    private static final Logger lg = Logger.getLogger(
      Thread.currentThread().getStackTrace()[0].getClassName() );

    public XMLHandler()  throws SAXException
    {
        xr = XMLReaderFactory.createXMLReader();
        xr.setContentHandler(this);
        xr.setErrorHandler(this);
        // Rejecting any DOCTYPE keeps the parser from loading external DTDs or expanding declared
        // entities; documents with a DOCTYPE fail to parse.
        xr.setFeature(
          "http://apache.org/xml/features/disallow-doctype-decl",true);


    }

    public void startDocument() { }

    /**
       Do not derive this, instead, implement handleToken().
     */
    public void characters(char [] ch,
                           int start,
                           int length)
    {
        // currText is never assigned null here, so this always appends.
        if (currText != null)
            currText.append(ch, start, length);
    }

    public void startElement(String uri, String name,
                             String qName, Attributes attrs)
    {
        // Text is reset at each start tag, so a parent's text before a child is lost and its end
        // tag sees only text after the last child closed.
        currText.setLength(0);
    }

    // derived class should implement this
    public abstract void handleToken(String name, String value);

    /**
       Do not derive this, instead implement handleToken(String name,String value).
     */
    public void endElement(String uri, String name, String qName)
    {
        // Surrounding whitespace is dropped, so empty or whitespace-only elements reach
        // handleToken as "".
        String v = currText.toString().trim();
        lg.finest(String.format("endElement: name=[%s], value=[%s]",name,v));
        handleToken(name,v);
    }

    public void parse(InputSource i)
        throws Exception,SAXException
    {
        xr.parse(i);
    }

}

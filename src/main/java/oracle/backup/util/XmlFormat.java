/*
 * Pretty-prints XML with a two-space indent. The String and InputStream overloads parse their
 * input into a DOM with DOCTYPE declarations disallowed. Each passes that DOM to the Document
 * overload, writing into an in-memory buffer, and returns the buffer decoded as UTF-8. The
 * Document overload configures a TransformerFactory and runs an identity transform to the given
 * stream. Transformer errors are printed and rethrown as RuntimeException.
 */
package oracle.backup.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlFormat
{
  public static void serialize(Document doc, OutputStream out) throws Exception
  {

    TransformerFactory tfactory = TransformerFactory.newInstance();
    // Sets the spaces per nesting level, which only takes effect together with the INDENT output
    // property set below.
    tfactory.setAttribute("indent-number", "2");

    // These factory settings must come before newTransformer so that the created transformer
    // carries them.
    tfactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
    tfactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
    tfactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

    try
    {
      // With no stylesheet the transformer copies the tree unchanged apart from formatting.
      Transformer serializer = tfactory.newTransformer();
      // Setup indenting to "pretty print"
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");

      serializer.transform(new DOMSource(doc), new StreamResult(out));
    }
    catch (TransformerException e)
    {
      // this is fatal, just dump the stack and throw a runtime exception
      e.printStackTrace();

      // Only transform errors are wrapped here, while factory configuration errors above propagate
      // as the declared Exception.
      throw new RuntimeException(e);
    }

  }

  public static String serialize(String doc) throws Exception, ParserConfigurationException {

    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Any input containing a DOCTYPE declaration makes parsing throw.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
    serialize(
      dbf.newDocumentBuilder().parse(new InputSource(new StringReader(doc))),b);
    // UTF-8 matches the transformer's default XML output encoding, since no ENCODING property is
    // set.
    return b.toString(StandardCharsets.UTF_8);
  }

  public static String serialize(InputStream doc) throws Exception,
    ParserConfigurationException {

    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
    // Wrapping a byte stream lets the parser detect the encoding from the XML declaration or byte
    // order mark, and the stream is left open for the caller.
    serialize(dbf.newDocumentBuilder().parse(new InputSource(doc)),b);
    return b.toString(StandardCharsets.UTF_8);
  }

}

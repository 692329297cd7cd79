/*
 * Parses XML from a file or a string into DOM documents, and writes documents back as indented
 * UTF-8 text. Each call builds a new namespace-aware parser or transformer, so no parser state is
 * shared between calls or threads.
 */
package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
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
import org.xml.sax.SAXException;

/**
 * Loading and saving of XML documents (namespace aware, no external entities).
 */
public final class XMLUtilities
{
   private XMLUtilities()
   {
   }

   private static DocumentBuilder newBuilder() throws SAXException
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware( true );
         // Rejects any input with a DOCTYPE declaration, so entities defined in a DTD and external
         // references are never loaded; parsing such input fails with a SAXException.
         factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
         factory.setExpandEntityReferences( false );
         return factory.newDocumentBuilder();
      }
      catch ( ParserConfigurationException ex )
      {
         // Wraps configuration failures, such as a parser that doesn't support the doctype
         // feature, so callers handle a single exception type.
         throw new SAXException( ex );
      }
   }

   public static Document loadXMLDocument( File file ) throws SAXException, IOException
   {
      return newBuilder().parse( file );
   }

   /** Parses XML text. */
   public static Document loadXMLDocument( String xml ) throws SAXException, IOException
   {
      // A StringReader gives the parser characters, not bytes, so any encoding named in the XML
      // declaration is not used for decoding.
      return newBuilder().parse( new InputSource( new StringReader( xml ) ) );
   }

   /** The document as indented XML text. */
   public static String getXMLDocument( Document document ) throws TransformerException
   {
      StringWriter sw = new StringWriter();
      newTransformer().transform( new DOMSource( document ), new StreamResult( sw ) );
      return sw.toString();
   }

   public static void saveXMLDocument( Document document, File file ) throws TransformerException
   {
      newTransformer().transform( new DOMSource( document ), new StreamResult( file ) );
   }

   private static Transformer newTransformer() throws TransformerException
   {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
      // Sets two spaces per nesting level, using a property name that the JDK's default
      // transformer understands.
      transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
      transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
      return transformer;
   }
}

/*
 * Reads the SVG file of a definition and keeps its svg root element together with that element's
 * markup, which is ready for HTML. fromDefinition is the only way to create one: it opens the
 * asset URL, parses it, checks that the root is svg, and runs the constructor, which serializes
 * the root once. getSVGString works on a deep copy of the root. It sets the requested size on the
 * copy and moves the file's own size into a view box so the drawing scales.
 */
package com.galvedor.prop.image;

import com.galvedor.ILog;
import com.galvedor.prop.AssetReference;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The content of an SVG file, ready to be put in HTML.
 */
public final class SVGInfo {
  private final Element root;
  private final String svgForHTML;

  private SVGInfo(Element root) throws Exception {
    this.root = root;
    this.svgForHTML = serialize(root);
  }

  /**
   * Reads the SVG file of a definition.
   * @return the SVG info, or null if the file is not available or is not an SVG
   */
  public static SVGInfo fromDefinition(SVGDefinition definition) {
    AssetReference assetRef = definition.getAssetReference();
    URL url = assetRef != null ? assetRef.getFileURL() : null;
    if (url == null) {
      return null;
    }
    try (InputStream in = url.openStream()) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setExpandEntityReferences(false);
      // These parser settings stop external DTDs, external entities and schemas from being loaded
      // while the file is parsed.
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      DocumentBuilder db = dbf.newDocumentBuilder();
      // The URL is given as the system ID so that relative references in the file resolve against
      // it.
      Document doc = db.parse(in, url.toString());
      Element root = doc.getDocumentElement();
      // The local name is used when the parser sets one; otherwise the check falls back to the
      // node name.
      if (root == null || !"svg".equals(root.getLocalName() != null ? root.getLocalName() : root.getNodeName())) {
        ILog.WARNING(SVGInfo.class, "Not an SVG file: " + url);
        return null;
      }
      return new SVGInfo(root);
    } catch (Exception e) {
      ILog.WARNING(SVGInfo.class, "Failed reading SVG file: " + url, e);
      return null;
    }
  }

  /**
   * @return the svg element markup, without XML declaration or document type
   */
  public String getSVGForHTML() {
    return svgForHTML;
  }

  /**
   * Returns the svg element markup sized to the given width and height: the original size becomes the view box, so
   * that the drawing scales.
   */
  String getSVGString(double width, double height) {
    // The deep copy leaves the root unchanged, so each call starts from the file's original
    // attributes.
    Element svg = (Element) root.cloneNode(true);
    if (!svg.hasAttribute("viewBox")) {
      // For example, width "200px" and height "100" give the view box "0 0 200 100". A request for
      // 50 by 25 then draws the image at a quarter of its size. If either length does not parse,
      // no view box is added.
      double w = parseLength(root.getAttribute("width"));
      double h = parseLength(root.getAttribute("height"));
      if (w > 0 && h > 0) {
        svg.setAttribute("viewBox", "0 0 " + format(w) + " " + format(h));
      }
    }
    svg.setAttribute("width", format(width));
    svg.setAttribute("height", format(height));
    try {
      return serialize(svg);
    } catch (Exception e) {
      ILog.WARNING(SVGInfo.class, "Failed writing SVG", e);
      return null;
    }
  }

  /**
   * Returns -1 for null, for "", which is what DOM gives for a missing attribute, and for any unit
   * other than px (for example "10em" or "50%").
   */
  private static double parseLength(String s) {
    if (s == null) {
      return -1;
    }
    s = s.trim();
    if (s.endsWith("px")) {
      s = s.substring(0, s.length() - 2);
    }
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Whole values have no decimals, so 12.0 becomes "12", while 12.5 becomes "12.500". The English
   * locale keeps the decimal point a dot.
   */
  private static String format(double d) {
    long l = Math.round(d);
    return l == d ? Long.toString(l) : String.format(Locale.ENGLISH, "%.3f", d);
  }

  private static String serialize(Element element) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    // The markup is written with no XML declaration, so it can be placed inside HTML.
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.setOutputProperty(OutputKeys.METHOD, "xml");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    StringWriter sw = new StringWriter();
    t.transform(new DOMSource(element), new StreamResult(sw));
    return sw.toString();
  }
}

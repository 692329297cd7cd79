/*
 * Parses an XML reply body into a DOM Document and resolves paths such as xml:/root/child to
 * elements or their text. readReply stores the reply and raw text used by formatHTTPReply and by
 * getRawOutput without indent. The constructor taking a Document sets only the document. The root
 * element is looked up once and cached for later path lookups.
 */
package com.galvedor.ws.engine.xml;

import com.galvedor.XMLUtilities;
import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.engine.RESTfulReply;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLReply implements IReplyContent {

	private RESTfulReply restfulReply;
	private String rawXml;
	
	private Document documentReply;
	private Element cachedElement;

	public XMLReply() { }
	
	public XMLReply(Document documentReply) { 
		this.documentReply = documentReply;
		}
	
	@Override
	public String getAcceptedContent() {
		return "text/xml,application/xml";
		}
	
	@Override
	public boolean isHandled(String contentType) {
		// Matching is exact, so a type carrying parameters such as ";charset=UTF-8" is not
		// handled.
		return contentType.equals("text/xml") || contentType.equals("application/xml");
		}
	
	@Override
	public void readReply(RESTfulReply webServiceReply, String rawXml) throws IOException {
		this.restfulReply = webServiceReply;
		this.rawXml = rawXml;
		try {
			documentReply = XMLUtilities.loadXMLDocument(rawXml);
			} 
		catch (SAXException e) {
			throw new IOException("Failed reading XML reply", e);
			}
		}

	public Document getDocumentReply() {
		return documentReply;
		}

	@Override
	public boolean canFormat() {
		return true;
		}
	
	@Override
	public String getDescription() {
		return "XML";
		}
	
	@Override
	public String formatHTTPReply() {
		return restfulReply.formatHTTPReply();
		}

	@Override
	public String getRawOutput(boolean indent) {
		if (indent) {
			try {
				// On a TransformerException the raw text is returned instead.
				return XMLUtilities.getXMLDocument(documentReply);
				}
			catch (TransformerException e) { }
			}
		return rawXml;
		}

	public Element getElementFromPath(String path) {
		if (documentReply == null) {
			return null;
			}
		Element currElement = cachedElement;
		if (currElement == null) {
			currElement = cachedElement = documentReply.getDocumentElement();
			}
		// A path must name the root first: for root <reply>, "xml:/reply/item/name" walks to item,
		// then to name.
		String slashName = "xml:/" + currElement.getNodeName() + "/";
		if (!path.startsWith(slashName)) {
			return null;
			}
		path = path.substring(slashName.length());
		for (;;) {
			int position = path.indexOf('/');
			String pathPart;
			if (position < 0) {
				pathPart = path;
				}
			else {
				pathPart = path.substring(0, position);
				}
			// An empty segment, as in "xml:/reply/" or "a//b", ends the walk with null, so the
			// root itself is never returned.
			if (pathPart.isEmpty()) {
				break;
				}
			Node child = currElement.getFirstChild();
			for (;;) {
				if (child == null) {
					return null;
					}
				// Only the first child element of that name is followed; text and other nodes are
				// skipped.
				if (child instanceof Element && pathPart.equals(child.getNodeName())) {
					break;
					}
				child = child.getNextSibling();
				}
			currElement = (Element) child;
			if (position < 0) {
				return currElement;
				}
			path = path.substring(position + 1);
			}
		return null;
		}

	public String getStringFromPath(String path) {
		Element element = getElementFromPath(path);
		if (element == null) {
			return null;
			}
		return element.getTextContent();
		}
	
}

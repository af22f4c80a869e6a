package com.rallerex.android.xmlapi;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

class ESAPIXMLResponseParser extends ESAPIResponseParser {
	
	/**
	 * A distinct empty instance. It is returned when no element is open, so getCurrentElementName
	 * never returns null.
	 */
	static final String EMPTY_STRING = new String();
	
	protected Stack<String> _elementNames = new Stack<String>();
	protected String _previousElementName;
	protected String _currentValue = EMPTY_STRING;
	
	public ESAPIXMLResponseParser() {
		super();
	}

	public ESAPIXMLResponseParser(InputStream data, ESDataManager managedObjectContext) {
		super(data, managedObjectContext);
	}

	/**
	 * SAX may deliver an element's text in several chunks. These are concatenated until the next
	 * startElement clears them.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (getCurrentElementName() != null) {
			_currentValue = _currentValue + (new String(ch, start, length));
		}
	}

	/**
	 * After the pop, the enclosing element is on top, and it becomes the previous element name.
	 */
	@Override
	public void endElement(String uri, String localName, String name) {
		_elementNames.pop();
		setPreviousElementName(getCurrentElementName());
	}

	public String getCurrentElementName() {
		return ((_elementNames.empty()) ? EMPTY_STRING : _elementNames.lastElement());
	}
	
	public Stack<String> getElementNames() {
		return _elementNames;
	}

	public String getPreviousElementName() {
		return _previousElementName;
	}
		
	/**
	 * Parse errors and I/O errors are recorded in the response status instead of being thrown to
	 * the caller.
	 */
	public void parse() {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handlers match on localName, which SAX fills in only for namespace-aware parsers.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			// Parsers fill in the shared data manager's entities, so one document is parsed at a
			// time; two responses that hold the same panorama then fill in one object.
			synchronized (ESAPIXMLResponseParser.class) {
				sp.parse(_data, this);
			}
		} catch (Exception e) {
			getResponseStatus().addError(e);
		}
	}

	// External entities are never loaded; they resolve to empty content.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
	
	public void setElementNames(Stack<String> elementNames) {
		_elementNames = elementNames;
	}
	
	public void setPreviousElementName(String elementName) {
		_previousElementName = elementName;
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		// This must run before the push so that the previous name is the parent element.
		setPreviousElementName(getCurrentElementName());
		_elementNames.push(localName);
		_currentValue = EMPTY_STRING;
	}
	
}

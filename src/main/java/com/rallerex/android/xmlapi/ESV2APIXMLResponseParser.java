/*
 * Reads the status and error elements, shared by every response type, into the response status.
 * The subclass parsers call this startElement first, so these elements are handled before their
 * own. A status element sets the numeric code, skipping a malformed one, and the success flag.
 * Each error element with a non-empty message adds one exception to the status.
 */
package com.rallerex.android.xmlapi;

import java.io.InputStream;

import org.xml.sax.Attributes;

class ESV2APIXMLResponseParser extends ESAPIXMLResponseParser {
    public ESV2APIXMLResponseParser() {
        super();
    }

    public ESV2APIXMLResponseParser(InputStream data, ESDataManager delegate) {
        super(data, delegate);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        super.startElement(uri, localName, name, attributes);

        if (localName.equals("status")) {
            String codeText = attributes.getValue("code");
            if ((codeText != null) && (codeText.length() > 0)) {
                try {
                    int code = Integer.parseInt(codeText);
                    ESAPIResponseStatus status = getResponseStatus();
                    status.setCode(code);
                } catch (NumberFormatException exception) {
                    // a malformed status code is ignored
                }
            }

            String isSuccessfulText = attributes.getValue("is_successful");
            if ((isSuccessfulText != null) && !isSuccessfulText.isEmpty()) {
                // Any text other than "true", ignoring case, gives false.
                boolean isSuccessful = Boolean.parseBoolean(isSuccessfulText);
                ESAPIResponseStatus status = getResponseStatus();
                status.setSuccessful(isSuccessful);
            }
        } else if (localName.equals("error")) {
            String errorMessage = attributes.getValue("message");
            if ((errorMessage != null) && !errorMessage.isEmpty()) {
                Exception exception = new Exception(errorMessage);
                ESAPIResponseStatus status = getResponseStatus();
                status.addError(exception);
            }
        }
    }
}

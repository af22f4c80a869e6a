/*
 * Returns a new parser for a parser type, reading data for delegate: search gives the POI parser,
 * by-id gives the POI-by-id parser and network-for-POI gives the network parser; any other type
 * returns null.
 */
package com.rallerex.android.xmlapi;

import java.io.InputStream;

@Deprecated
class ESResponseParserFactory {
    public static ESAPIResponseParser getParserByType
    (
            ESAPIResponseParser.ESAPIParserType parserType,
            InputStream data,ESDataManager delegate) {
        ESAPIResponseParser parser = null;

        switch (parserType) {
            case kESSearchResponse:
                parser = new ESPOIResponseParser(data, delegate);
                break;

            case kESAPIByIDReponse:
                parser = new ESPOIByIDResponseParser(data, delegate);
                break;

            case kESAPINetworkForPOI:
                parser = new ESNetworkForPOIResponseParser(data, delegate);
                break;
        }

        return (parser);
    }
}

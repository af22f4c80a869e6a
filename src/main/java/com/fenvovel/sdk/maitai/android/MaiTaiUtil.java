/*
 * Splits a request URI into a map: the part before "://" as scheme, the part up to "?" as action,
 * and each decoded query pair under its own key.
 */
package com.fenvovel.sdk.maitai.android;

import java.net.URLDecoder;
import java.util.HashMap;

/**
*<pre>
*A utility class used to parse request url.
*</pre>
*/
class MaiTaiUtil {
	public static final String PARAM_URI = "REQUEST_URI";

	public static HashMap<String, String> parseRequestUri(String uri) {
		HashMap<String, String> map = new HashMap<String, String>();

		String t = uri;
		// Without "://" the map comes back empty; without "?" only scheme is set.
		int index0 = t.indexOf("://");
		if (index0 != -1) {
			String scheme = t.substring(0, index0);
			map.put("scheme", scheme);

			int queryIndex = t.indexOf('?', index0);
			if (queryIndex != -1) {
				index0 += 3;
				String path = t.substring(index0, queryIndex);
				map.put("action", decodePart(path));

				String qstr = t.substring(queryIndex + 1);
				index0 = 0;
				int index1;
				// Loops while two or more characters remain; for "a=1&b" index0 reaches 4, which
				// is length-1, so the lone "b" is never read.
				while (index0 != -1 && index0 < qstr.length() - 1) {
					String pair;
					index1 = qstr.indexOf('&', index0);
					if (index1 == -1) {
						pair = qstr.substring(index0);
						index0 = qstr.length();
					} else {
						pair = qstr.substring(index0, index1);
						index0 = index1 + 1;
					}

					index1 = pair.indexOf('=');
					if (index1 == -1)
						continue;
					String key = decodePart(pair.substring(0, index1).trim());
					String value = decodePart(pair.substring(index1 + 1).trim());
					// A repeated key keeps its last value.
					map.put(key, value);
				}

			}
		}

		return map;
	}

	private static String decodePart(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}

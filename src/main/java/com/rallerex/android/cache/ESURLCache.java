package com.rallerex.android.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ESURLCache {

	public static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
	public static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

	protected static final String LOG_TAG = "ESURLCache"; //$NON-NLS-1$

	public static final int MAX_PATH_LEN = 255; // Maximum length of a cached
												// file path

	private static final int BUF_SIZE_BYTES = 4096; // Size of read and write
													// buffers
	private static final String DEFAULT_FILE_EXTENSION = "xml"; //$NON-NLS-1$
	private static final String GET_RESPONSE_FILE_EXTENSION = "xml"; //$NON-NLS-1$
	/**
	 * Matches name=value pairs with alphanumeric names, each value running to the next '&'. In
	 * "a=1&ids=x%3Ay" it matches ids with x%3Ay.
	 */
	private static final String QUERY_PARAM_PATTERN = "&?(\\p{Alnum}+)=([^&]+)"; //$NON-NLS-1$

	private File _cacheDir;

	private Pattern _queryParamPattern;

	public static long getContentLength(HttpResponse response) {
		// A missing header, as in a chunked response, gives -1 (unknown); a non-numeric one throws.
		if (!response.containsHeader(CONTENT_LENGTH))
			return -1;
		return Long.parseLong(response.getFirstHeader(CONTENT_LENGTH).getValue());
	}

	public ESURLCache(File cacheDir) {
		_cacheDir = cacheDir;

		// Compile the pattern to be used for parsing URL query parameters
		_queryParamPattern = Pattern.compile(QUERY_PARAM_PATTERN);

		// Ensure that the cache directory exists
		boolean dirExists = _cacheDir.exists();

		// If mkdirs fails, .nomedia is skipped, but the cache object is still built.
		if (!dirExists)
			dirExists = _cacheDir.mkdirs();

		// Create the ".nomedia" file to hide cached media
		if (dirExists) {
			// Android's media scanner skips directories that contain .nomedia.
			File nomedia = new File(_cacheDir, ".nomedia"); //$NON-NLS-1$

			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					// A bit unfortunate if it fails, but not fatal
				}
			}
		}
	}

	private boolean cachedFilePathTooBig(String file1, String file2) {
		StringBuffer filePath = new StringBuffer(_cacheDir.getPath());
		filePath.append(File.separatorChar);
		filePath.append(file1);
		filePath.append(File.separatorChar);
		filePath.append(file2);

		return (filePath.length() > MAX_PATH_LEN);
	}

	// Recursively clear out the cache directory.
	private void clearCacheDirectory(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();

			for (File f : files) {
				// Directories will be recursively destroyed, files are simply
				// removed
				if (f.isDirectory())
					clearCacheDirectory(f);
				else
					f.delete();
			}

			// Now that the files and directories have been removed, delete the
			// directory itself.
			dir.delete();
		}
	}

	/**
	 * All cache operations are synchronized on this instance.
	 */
	public synchronized void clearCache() {
		clearCacheDirectory(_cacheDir);
	}

	@Deprecated
	public File getFile(String url) {
		return getFile(getURL(url));
	}

	public synchronized File getFile(URL url) {
		File cacheFile = getUrlFile(url);

		// Returns null for an invalid URL, a path outside the cache, or a missing or unreadable
		// file.
		return (cacheFile != null && cacheFile.exists() && cacheFile.canRead()) ? cacheFile : null;
	}

	protected String getQueryParamValue(String query, String paramName) {
		String value = null;

		Matcher matcher = _queryParamPattern.matcher(query);

		// The first matching parameter wins, and its value is URL-decoded.
		while (matcher.find()) {
			if (matcher.group(1).equals(paramName)) {
				value = URLDecoder.decode(matcher.group(2));
				break;
			}
		}

		return value;
	}

	protected URL getURL(String url) {
		URL u = null;

		try {
			// A malformed URL gives null, which getUrlFile maps to no file.
			u = new URL(url);
		} catch (MalformedURLException e) {
		}

		return u;
	}

	protected File getUrlFile(String url) {
		return getUrlFile(getURL(url));
	}

	protected File getUrlFile(URL url) {
		File cacheFile = null;
		// Only the URL path is used, so the same path on different hosts maps to one file.
		StringBuffer filePath = (url == null) ? null : new StringBuffer(url.getPath());
		String fileName = null;

		if (filePath != null) {
			File file = new File(filePath.toString());

			String baseName = file.getName();

			// A path ending in GET becomes a directory named after the full path. The ids value
			// becomes the file name, so /api/GET?ids=a:b maps to /api/GET/a-b.xml. The URL needs a
			// query with an ids parameter.
			if (baseName.equalsIgnoreCase("GET")) { //$NON-NLS-1$
				String query = url.getQuery();
				String dirName = file.getPath();

				String idString = getQueryParamValue(query, "ids"); //$NON-NLS-1$

				fileName = String.format("%s.%s", normalizeIdsValue(idString), GET_RESPONSE_FILE_EXTENSION); //$NON-NLS-1$

				// Ensure that the file path is not too long. If it is,
				// use a hash of the ids value to name the file
				// instead
				if (cachedFilePathTooBig(dirName, fileName)) {
					// hashCode can be negative, which gives names like hash--42.xml.
					fileName = String.format("hash-%d.%s", idString.hashCode(), GET_RESPONSE_FILE_EXTENSION); //$NON-NLS-1$
				}
			}

			if (fileName != null) {
				filePath.append(File.separatorChar);
				filePath.append(fileName);
			}

			// The URL path is resolved beneath the cache root.
			cacheFile = new File(_cacheDir, filePath.toString());

			// Rejects paths that resolve outside the root, such as ones with ../ segments.
			if (!isInsideCacheDir(cacheFile))
				cacheFile = null;
		}

		return cacheFile;
	}

	private boolean isInsideCacheDir(File file) {
		try {
			String base = _cacheDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling like /cache2 from matching /cache, and it
			// also rejects the root itself.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private String normalizeIdsValue(String ids) {
		// Replace colon with dash to make it safe for file names
		return ids.replace(":", "-"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Deprecated
	public File putFile(String url, InputStream data, HttpResponse response) {				
		return putFile(getURL(url), data, getContentLength(response));
	}
	
	public synchronized File putFile(URL url, InputStream data, long length) {
		File cacheFile = getUrlFile(url);
		if (cacheFile == null)
			return null;
		File dir = cacheFile.getParentFile();
		boolean dirOk = true;
		
		if (!dir.exists()) 
			dirOk = dir.mkdirs();
		
		long usableSpace = dir.getUsableSpace();

		// Ensure that the directory was created and that there is enough space
		// available for the content we're about to write to the disk
		if ((dirOk) && (length <= usableSpace)) {
			dirOk = writeFile(data, cacheFile);
		} else {
			dirOk = false;
		}
		
		return dirOk ? cacheFile : null;
	}
	
	public File putFile(URL url, HttpResponse response) throws IOException {
		File cacheFile = null;
		HttpEntity entity = response.getEntity();
		
		if (entity != null) {
			InputStream data = entity.getContent();
			try {
				long length = entity.getContentLength();
				
				// Fall back to the Content-Length header when the entity
				// reports no length.
				if (length < 0)
					length = getContentLength(response);
				
				cacheFile = putFile(url, data, length);
			} finally {
				if (data != null)
					try {
						data.close();
					} catch (IOException e) {
						// The cached result does not depend on closing the content
					}
			}
		}
		
		return cacheFile;
	}
	
	@Deprecated
	public boolean removeFile(String url) {
		return removeFile(getURL(url));
	}
	
	public synchronized boolean removeFile(URL url) {
		File cacheFile = getUrlFile(url);

		return ((cacheFile != null) && (cacheFile.exists())) ? cacheFile.delete() : false;
	}

	// Extracts data from an InputStream and writes it to a cache file.
	public boolean writeFile(InputStream data, File cacheFile) {
		if (data == null)
			return false;

		// The caller keeps ownership of data; it is never closed here.
		BufferedInputStream bin = new BufferedInputStream(data);
		OutputStream out = null;

		boolean success = true;

		try {
			byte[] buffer = new byte[BUF_SIZE_BYTES];
			out = new BufferedOutputStream(new FileOutputStream(cacheFile));
			int len = 0;

			// read blocks until a byte is available and returns -1 at end of stream.
			while ((len = bin.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, len);
			}
		} catch (FileNotFoundException e) {
			success = false;
		} catch (IOException e) {
			success = false;
		} finally {
			// Close the output stream
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					// A failed close means the file may be incomplete
					success = false;
				}
		}

		// Remove the cache file if there are any problems with caching.
		if ((!success) && (cacheFile.exists()))
			cacheFile.delete();

		return success;
	}

}

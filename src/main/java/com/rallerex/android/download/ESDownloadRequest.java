package com.rallerex.android.download;

import android.os.AsyncTask;

import com.rallerex.android.base.ESError;
import com.rallerex.android.base.ESUtilities;
import com.rallerex.android.cache.ESURLCache;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Dictionary;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * This encapsulates the request for file download allowing a direct report of download
 * completion to the request itself or allowing the request to be reported to a download
 * manager ({@link ESDownloadManager}).
 *
 */
public class ESDownloadRequest {

    /**
     * Tag used as the source of every ESError this class creates.
     */
    private static final String LOG_TAG = "ESDownloadRequest";
    /**
     * Manager that receives the completed, failed and cancelled callbacks. downloadImage also asks
     * it for the URL cache, so it must be set before a download runs.
     */
    private ESDownloadManager _reportTo;
    private String _url;
    private Dictionary<String, Object> _reqData;
    private Object _listener;
    private Dictionary<String, Object> _userInfo;
    private ESError _error;
    private String _downloadData;

    /**
     * Task from the latest startRequest call. It is null until then, so cancelRequest does nothing
     * before a start.
     */
    ImageDownloadTask task;

    /**
     * Creates a Request and applies the passed in values 
     * 
     * @param url
     * @param reportTo
     * @param userInfo
     * @param reqData
     * @param listener
     */
    public ESDownloadRequest(String url, ESDownloadManager reportTo, Dictionary<String, Object> userInfo,
            Dictionary<String, Object> reqData, Object listener) {
        _url = url;
        _reportTo = reportTo;
        setReqData(reqData);
        setListener(listener);
        setUserInfo(userInfo);
    }

    /**
     * cancels the outstanding download
     */
    public void cancelRequest() {
        // Passing true lets the running thread be interrupted. Once the task is cancelled, the
        // manager hears about it through onCancelled instead of onPostExecute.
        if (this.task != null) {
            this.task.cancel(true);
        }
    }

    /**
     * performs the download immediately so be sure to run this on a separate thread.
     * Always returns this request; check its error object in the event of a failure.
     * Successful requests will always have a null error object.
     */
    ESDownloadRequest downloadImage(String urlString) {
        final HttpGet httpGet;
        final HttpClient client = ESHttpClientProvider.getHttpClient();
        httpGet = new HttpGet(urlString);

        try {

            HttpResponse response = client.execute(httpGet);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, including redirects and 304, is recorded as an error and
            // the body is not read.
            if (statusCode != HttpStatus.SC_OK) {
                _error = new ESError(LOG_TAG,
                        String.format(Locale.ENGLISH,
                                "Error %d while retrieving image from %s",
                                statusCode, urlString.toString()), null);
                httpGet.abort();
                return this;
            }
            final HttpEntity entity = response.getEntity();
            // A 200 response with no entity ends with no error and null download data, so it is
            // reported as completed.
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    try {
                        inputStream = entity.getContent();

                        /*
                         * If the file service is available for caching then use
                         * it otherwise rely on a more basic caching strategy
                         */
                        ESURLCache cache = _reportTo.getURLCache();

                        String outputUrl = null;

                        // If the cache returns no file, outputUrl stays null and no error is set.
                        if (null != cache) {
                            File file = cache.putFile(urlString, inputStream, response);
                            if (null != file) {
                                outputUrl = file.getPath();
                            }
                        } else {
                            // Only the path part of the URL is passed here, without the host or
                            // the query string.
                            outputUrl = ESUtilities.saveDataToCache(ESHttpClientProvider.getApplicationContext(), inputStream,
                                    new URL(urlString).getPath());
                        }

                        setDownloadData(outputUrl);

                    } catch (IOException e) {
                        // The finally block below still closes the stream and consumes the entity
                        // after this return. If either of those throws, the outer catch replaces
                        // this error.
                        _error = new ESError(LOG_TAG, "could not save texture file to sdcard", null);
                        return this;
                    }
                } finally {
                    // Closing the stream and consuming the entity let the client release the
                    // connection on every path, whether the save succeeded or failed.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborting drops the connection so a failed request does not keep it open.
            httpGet.abort();
            _error = new ESError(LOG_TAG, String.format(
                    "I/O error while retrieving bitmap from %s", urlString.toString()), e);
        } catch (IllegalStateException e) {
            httpGet.abort();
            _error = new ESError(LOG_TAG, String.format(
                    "Incorrect URL %s", urlString.toString()), e);
        } catch (Exception e) {
            httpGet.abort();
            _error = new ESError(LOG_TAG, String.format(
                    "Error while retrieving texture from %s", urlString.toString()), e);
        }
        // Always returns this request, so callers tell success from failure by whether the error
        // is null.
        return this;
    }

    /**
     * gets the data from the download, typically a file path
     * 
     * @return
     */
    public String getDownloadData() {
        return _downloadData;
    }

    /**
     * gets the download error, if one occurred.
     * 
     * @return
     */
    public ESError getError() {
        return _error;
    }

    /**
     * gets the download listener
     * 
     * @return
     */
    public Object getListener() {
        return _listener;
    }

    /**
     * returns the request data from the download call
     * 
     * @return
     */
    public Dictionary<String, Object> getReqData() {
        return _reqData;
    }

    /**
     * returns the userinfo from the download call
     * 
     * @return
     */
    public Dictionary<String, Object> getUserInfo() {
        return _userInfo;
    }

    /**
     * sets the download data
     * 
     * @param outputUrl
     */
    public void setDownloadData(String outputUrl) {
        this._downloadData = outputUrl;
    }

    /**
     * sets the download listener for feedback on the download
     * 
     * @param listener
     */
    public void setListener(Object listener) {
        this._listener = listener;
    }

    /**
     * sets the request data
     * 
     * @param dictionary
     */
    public void setReqData(Dictionary<String, Object> dictionary) {
        this._reqData = dictionary;
    }

    /**
     * sets the request userinfo
     * 
     * @param dictionary
     */
    public void setUserInfo(Dictionary<String, Object> dictionary) {
        this._userInfo = dictionary;
    }

    /*
     * begins the download and notifies the reporter when complete
     */
    public void startRequest() {
        // An AsyncTask can run only once, so each call creates a new task. The field then holds
        // the newest task, and cancelRequest reaches only that one.
        task = new ImageDownloadTask(_reportTo);
        task.execute(_url);
    }

    /**
     * Input stream whose skip keeps going until the requested number of bytes
     * has been skipped or the end of the stream is reached.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            // The result is less than n only when the end of the stream is reached. An n of zero
            // or less returns 0 without touching the stream.
            long totalBytesSkipped = 0L;
            /*
             * We'll have to check our skipping status and leverage
             * super.skip(x) to make sure all bytes have been skipped properly
             */
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // skip may return 0 without being at the end of the stream, so one byte is read to
                // tell the two apart. For n = 100 where skip gives 60 and then 0, reading one byte
                // brings the total to 61 and the loop goes on.
                if (bytesSkipped == 0L) {
                    int byteValue = read();
                    if (byteValue < 0) {
                        /* we've reached EOF */
                        break;
                    } else {
                        bytesSkipped = 1; /* we read one byte */
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Here's what the request must do so it can be performed on a background
     * thread. it reports its progress back to the reporting object.
     */
    class ImageDownloadTask extends AsyncTask<String, Void, ESDownloadRequest> {
        /**
         * Held weakly so a pending download does not keep the manager alive. get() returns null
         * once the manager has been collected.
         */
        private final WeakReference<ESDownloadManager> _reportDelegate;
        private String _url;

        public ImageDownloadTask(ESDownloadManager downloadManager) {
            this._reportDelegate = new WeakReference<ESDownloadManager>(downloadManager);
        }

        /*
         * performs the download on a background thread
         */
        @Override
        protected ESDownloadRequest doInBackground(String... urls) {

            // Only the first URL is used; startRequest always passes exactly one.
            _url = urls[0];

            return downloadImage(_url);
        }

        /*
         * notifies the reporter that the download was cancelled
         */
        @Override
        protected void onCancelled() {
            final ESDownloadManager reporter = _reportDelegate.get();
            if (isCancelled()) {
                reporter.downloadRequestCancelled(ESDownloadRequest.this);
            }
        }

        /*
         * notifies the reporter that the download completed or failed
         */
        @Override
        protected void onPostExecute(ESDownloadRequest result) {
            final ESDownloadManager reporter = _reportDelegate.get();
            if (!isCancelled()) {
                // This runs on the UI thread. The result is the enclosing request, and a null
                // error means success.
                if (null == result._error) {
                    reporter.downloadRequestCompleted(result);
                } else {
                    reporter.downloadRequestFailed(result);
                }
            }
        }
    }
}

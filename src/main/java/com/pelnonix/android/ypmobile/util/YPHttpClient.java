/*
 * Apache DefaultHttpClient whose constructors can set the socket buffer size in the client's
 * parameters to 8192 bytes; the no-argument constructor always does.
 */
package com.pelnonix.android.ypmobile.util;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YPHttpClient extends DefaultHttpClient
{
    public YPHttpClient()
    {
        super();

        AdjustSocketBufferSize();
    }

    /**
     * Passing false leaves the default parameters untouched.
     */
    public YPHttpClient(boolean bAdjustSocketBufferSize)
    {
        super();

        if (bAdjustSocketBufferSize)
        {
            AdjustSocketBufferSize();
        }
    }

    private void AdjustSocketBufferSize()
    {
      HttpParams httpParams = getParams();                
      
      int nSocketBufSize = 8192;     
      
      HttpConnectionParams.setSocketBufferSize( httpParams, nSocketBufSize );        
    }
}

package com.quanonix.idevicecloud.icloud;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MyHttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 90 * 1000;

    /**
     * Returns a new instance of the {@link DefaultHttpClient} for the application.
     *
     * @return A new HttpClient instance
     */
    public static DefaultHttpClient newInstance() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        return httpClient;
    }
}

/*
 * Downloads a URL's response body as text with an HTTP GET, through one client created per
 * retriever.
 */
package com.renmenix.findery.utils.geocoderplus.util.http;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRetriever {
    /**
     * Built once in the constructor and shared by every retrieve call.
     */
    DefaultHttpClient httpclient = null;

    public HttpRetriever() {
        this.httpclient = new DefaultHttpClient();
    }

    /**
     * given a Url return content
     *
     * @param url Url
     *
     * @return content
     *
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String retrieve(String url) throws ClientProtocolException,
            IOException {

        HttpGet request = new HttpGet(url);

        // Returns the body as a String; a status of 300 or more throws HttpResponseException
        // instead.
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String stringResponse = this.httpclient.execute(request,
                responseHandler);

        return stringResponse;
    }
}

/*
 * Holds the result of one HTTP exchange as RestClient fills it in: status code, content length,
 * header map, the API version the request was built with, and a body stream for the caller to
 * read. Each field is set separately through its setter and stays zero or null until then.
 */
package com.quanoren.aw.android.api.rest;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.io.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class HttpResponse {

    private static final TaggedLogger log = TaggedLogger.create("HttpResponse");

    private int statusCode;
    private long contentLength;
    /**
     * This is a live stream, so it can be read only once, and getBody and getBodyAsString both
     * draw from the same stream.
     */
    private InputStream body;
    private Map<String, String> headers;
    private RestApiVersion apiVersion;

    public HttpResponse() {
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setBody(InputStream body) {
        this.body = body;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public RestApiVersion getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(RestApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public InputStream getBody() {
        return body;
    }

    public String getBodyAsString() {

        try {

            return IoUtils.readString(body);

        } catch(IOException e) {

            // An IOException while reading is logged and turned into a null return.
            log.log(LogLevel.ERROR, "Issue converting stream to string", e);
            return null;

        }

    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // Leaves out the body and API version, so printing a response never reads the stream.
        return MoreObjects.toStringHelper(this)
                .add("status", statusCode)
                .add("length", contentLength)
                .add("headers", headers).toString();
    }

}

/*
 * Base for one REST operation that yields a T: a subclass sends its request in buildRequest, turns
 * the HttpResponse into a T in parseResponse, and judges a server error together with its response
 * in checkResponse. The only state is the Context given at construction. Each request helper hands
 * it to the matching static RestClient method, and getApi uses it to reach PrivatePreferences.
 * Which of these methods a caller runs, and in what order, is decided outside this class.
 */
package com.quanoren.aw.android.api.rest;

import android.content.Context;

import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.api.error.FileTooLargeException;
import com.quanoren.aw.android.api.error.ApiErrorException;
import com.quanoren.aw.android.api.error.CacheWriteException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.NetworkUnavailableException;
import com.quanoren.aw.android.api.error.NotFoundException;
import com.quanoren.aw.android.api.error.HashMismatchException;
import com.quanoren.aw.android.api.error.ServerErrorException;
import com.quanoren.aw.android.api.error.ServiceUnavailableException;
import com.quanoren.aw.android.api.error.SocketErrorException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.WifiUnavailableException;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Model for a stateless REST operation
 *
 *
 * @param <T> The target type to obtain with this request
 */
public abstract class RestApiClient<T> {

    /**
     * Passed unchanged into every RestClient call and into PrivatePreferences.getInstance; it is
     * set once by the constructor and never reassigned here.
     */
    private Context context;

    public RestApiClient(Context context) {
        this.context = context;
    }

    /**
     * Subclasses build and send their request here, usually through one of the request helpers below.
     */
    abstract public HttpResponse buildRequest()
            throws CertificateErrorException,
            ServiceUnavailableException, UnknownErrorException,
            InvalidClientCertException, SocketErrorException,
            NetworkUnavailableException, WifiUnavailableException,
            ApiErrorException;

    /**
     * Converts the response from buildRequest into the target type, or signals failure through one
     * of the declared exceptions, such as a hash mismatch or a failed cache write.
     */
    abstract public T parseResponse(HttpResponse response)
            throws UnknownErrorException, DeviceDeregisteredException, CacheWriteException,
            FileTooLargeException, NotFoundException, HashMismatchException;

    /**
     * Receives a ServerErrorException with the response that produced it and returns a boolean; it
     * may also throw for an unknown error, a deregistered device or an oversized file.
     */
    abstract public boolean checkResponse(ServerErrorException ex, HttpResponse httpResponse) 
            throws UnknownErrorException, DeviceDeregisteredException, FileTooLargeException;
    
    /**
     * Sends the body stream with POST through RestClient.post; unlike get and put it takes no
     * wifiOnly flag or timeout.
     */
    public HttpResponse post(URL url, InputStream bodyStream, Map<String, String> headers)
            throws CertificateErrorException, ServiceUnavailableException, InvalidClientCertException,
            SocketErrorException, NetworkUnavailableException, WifiUnavailableException, ApiErrorException {
        return RestClient.post(context, url, bodyStream, headers);
    }

    /**
     * Posts through RestClient.postWithClientCertificate, so the request is sent with the client
     * certificate.
     */
    public HttpResponse postWithClientCertificate(URL url, InputStream bodyStream, Map<String, String> headers)
            throws CertificateErrorException, ServiceUnavailableException, InvalidClientCertException,
            SocketErrorException, NetworkUnavailableException, WifiUnavailableException, ApiErrorException {
        return RestClient.postWithClientCertificate(context, url, bodyStream, headers);
    }
    
    /**
     * Sends a GET through RestClient.get; wifiOnly refuses other networks, and a null
     * connectTimeout is passed on unchanged.
     */
    public HttpResponse get(URL url, Map<String, String> headers, boolean wifiOnly, Integer connectTimeout)
            throws CertificateErrorException, ServiceUnavailableException, InvalidClientCertException,
            SocketErrorException, NetworkUnavailableException, WifiUnavailableException, ApiErrorException {
        return RestClient.get(context, url, headers, wifiOnly, connectTimeout);
    }

    /**
     * Sends the body stream with PUT; wifiOnly refuses other networks.
     */
    public HttpResponse put(URL url, InputStream bodyStream, Map<String, String> headers, boolean wifiOnly)
            throws CertificateErrorException, ServiceUnavailableException, InvalidClientCertException,
            SocketErrorException, NetworkUnavailableException, WifiUnavailableException, ApiErrorException {
        return RestClient.put(context, url, bodyStream, headers, wifiOnly);
    }
    
    /**
     * Sends a DELETE through RestClient.delete; it takes neither a body nor a wifiOnly flag or
     * timeout.
     */
    public HttpResponse delete(URL url, Map<String,String> headers)
        throws CertificateErrorException, ServiceUnavailableException, InvalidClientCertException,
        SocketErrorException, NetworkUnavailableException, WifiUnavailableException, ApiErrorException {
        return RestClient.delete(context, url, headers);
    }

    /**
     * Looks up the PrivatePreferences instance through getInstance on every call, rather than
     * keeping it in a field.
     */
    public PrivatePreferences getApi() {
        return PrivatePreferences.getInstance(context);
    }
}

/*
 * Sends one HTTP request per call on a new DefaultHttpClient, which is shut down in a finally
 * block so no connection outlives the call. POST sends params as a form body and GET appends them
 * to the query. Both set the given headers, go through send and read the body as text. doGetBitmap
 * decodes the body as an image instead. Connection failures leave as IOException.
 */
package br.art.iai.mymotoboy.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.art.iai.mymotoboy.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls. No connection comes out as HttpHostConnectException or UnknownHostException
 * (both IOException), which the callers catch. The body is returned whatever the status code.
 */
public class Http {

    // Envia os parametros como formulario (x-www-form-urlencoded)
    public static String doPostString(String url, Map<String, Object> params, Map<String, String> headers, String encoding) throws IOException {
        HttpPost httppost = new HttpPost(url);
        // encoding names the charset of the form body. An unknown name throws
        // UnsupportedEncodingException, which is an IOException.
        httppost.setEntity(new UrlEncodedFormEntity(toPairs(params), encoding));
        return execute(httppost, headers, encoding);
    }

    // Parametros, se houver, vao na query da url
    public static String doGetString(String url, Map<String, Object> params, Map<String, String> headers, String encoding) throws IOException {
        // The separator depends on whether the URL already has a query: "a?x=1" gets "&k=v" and
        // "a" gets "?k=v".
        if (params != null)
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(toPairs(params), encoding);
        return execute(new HttpGet(url), headers, encoding);
    }

    /**
     * Null when the body is not an image.
     */
    public static Bitmap doGetBitmap(String url) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = send(httpclient, new HttpGet(url));
            // decodeStream reads the stream before it is closed. The finally block still shuts the
            // client down if reading fails.
            InputStream is = response.getEntity().getContent();
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            return bm;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    private static String execute(HttpUriRequest request, Map<String, String> headers, String encoding) throws IOException {
        // Headers are set before sending, and setHeader replaces any header of the same name
        // already on the request.
        for (Map.Entry<String, String> h : headers.entrySet())
            request.setHeader(h.getKey(), h.getValue());

        // A new client for each call, so nothing such as cookies carries over from one call to the
        // next.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = send(httpclient, request);
            // The charset the server names wins over encoding.
            return EntityUtils.toString(response.getEntity(), encoding);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * DefaultHttpClient lets a refused connection out as a bare ConnectException; it goes on as
     * the HttpHostConnectException the callers catch.
     */
    private static HttpResponse send(HttpClient httpclient, HttpUriRequest request) throws IOException {
        try {
            // HttpHostConnectException is itself a ConnectException, so it is caught first and
            // rethrown as it is; only other ConnectExceptions get wrapped.
            return httpclient.execute(request);
        } catch (HttpHostConnectException e) {
            throw e;
        } catch (ConnectException e) {
            // The host is taken from the request URI, so the exception names the server that
            // refused.
            throw new HttpHostConnectException(e, URIUtils.extractHost(request.getURI()));
        }
    }

    /**
     * A null value (e.g. no session yet) is sent empty.
     */
    private static List<NameValuePair> toPairs(Map<String, Object> params) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> p : params.entrySet())
            pairs.add(new BasicNameValuePair(p.getKey(), Util.getString(p.getValue())));
        return pairs;
    }
}

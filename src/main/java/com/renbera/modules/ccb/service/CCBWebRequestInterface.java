/*
 * Submits the public sign-up and forgotten-password web forms over HttpURLConnection. Each public
 * method builds the page URL from the base URL, turns its fields into name/value pairs, and
 * URL-encodes them into an application/x-www-form-urlencoded body with getQuery. That body is
 * written by post, which hands back the page body as a String. Any I/O error is passed on to the
 * caller.
 */
package com.renbera.modules.ccb.service;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CCBWebRequestInterface {

    /**
     * Set once by the constructor. Every page path starts with "/", so a base URL that ends in a
     * slash would produce a doubled slash.
     */
    private String BASE_URL = null;
    private OkHttpClient client = new OkHttpClient();

    public CCBWebRequestInterface(String baseUrl) {
        BASE_URL = baseUrl;
    }

    /**
     * Sends ax=request_forgotten plus the email. A null email makes URLEncoder throw a
     * NullPointerException while the body is being built.
     */
    public String passwordReset(String member_email) throws IOException {
        URL url = new URL(BASE_URL + "/w_password.php");
        String query = getPasswordQuery(member_email);
        return post(url, query);
    }

    /**
     * Sends ax=request_new with the four contact fields, which match the multipart fields of the
     * Retrofit createAccount call.
     */
    public String createAccount(String contact_first_name, String contact_last_name, String member_email, String contact_phone) throws IOException {
        URL url = new URL(BASE_URL + "/w_sign_up.php");
        String query = getCreateAccountQuery(contact_first_name, contact_last_name, member_email, contact_phone);
        return post(url, query);
    }

    // Posts the form-encoded query; returns the response body on HTTP 200, otherwise null.
    private String post(URL url, String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String response = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            connection.setRequestMethod("POST");
            // Has to be true before getOutputStream, otherwise HttpURLConnection refuses to open a
            // request body.
            connection.setDoOutput(true);
            // HttpURLConnection follows redirects only within the same protocol, so a redirect
            // from http to https ends as a non-200 status and a null result.
            connection.setInstanceFollowRedirects(true);

            os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            // The flush pushes the buffered characters into os before getResponseCode sends the
            // request; without it the body could be incomplete. The writer itself is never closed,
            // and os is closed below.
            writer.flush();
            // Reading the status completes the request. Any code other than 200 leaves response
            // null and skips reading the body.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                response = IOUtils.toString(is, "UTF-8");
            }
        } finally {
            // Runs even when writing or reading throws, so both streams are released on failure.
            if(os != null) os.close();
            if(is != null) is.close();
        }
        return response;
    }

    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // The flag puts "&" only between pairs, never before the first one or after the last.
        boolean first = true;
        for(NameValuePair pair : params) {
            if(first) {
                first = false;
            }else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }


    private String getPasswordQuery(String member_email) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ax", "request_forgotten"));
        params.add(new BasicNameValuePair("section_row[email_primary]", member_email));
        return getQuery(params);
    }

    private String getCreateAccountQuery(String contact_first_name, String contact_last_name, String member_email, String contact_phone) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ax", "request_new"));
        params.add(new BasicNameValuePair("section_row[name_first]", contact_first_name));
        params.add(new BasicNameValuePair("section_row[name_last]", contact_last_name));
        params.add(new BasicNameValuePair("section_row[email_primary]", member_email));
        params.add(new BasicNameValuePair("section_row[phone_contact]", contact_phone));
        return getQuery(params);
    }

    /**
     * Reads the stream to its end and logs each line at debug level under a fixed tag, prefixed
     * with "> ". The stream is consumed but not closed.
     */
    private void dumpResponse(InputStream is) throws IOException {
        BufferedReader response = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        while ((line = response.readLine()) != null) {
            Log.d("OKHttpTest", "> " + line);
        }
    }
}

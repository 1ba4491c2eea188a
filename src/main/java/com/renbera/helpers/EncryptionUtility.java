/*
 * Fetches an RSA public key from the server on a background task when the object is built, then
 * encrypts strings with that key. getInstance creates one shared instance on first use. The key
 * field is filled only when the task's onPostExecute runs. Until then, or if the fetch failed,
 * encryptData fails inside its try block and returns an empty string.
 */
package com.renbera.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.renbera.general.CommonUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Handles the public key for encrypted payloads as well as the encryption itself.
 *
 */
public class EncryptionUtility {

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile EncryptionUtility instance = null;
    private Context applicationContext;
    private String publicKey;

    public EncryptionUtility(Context context) {
        // The application context is kept instead of the caller's context, so no activity is held
        // by the singleton.
        applicationContext = context.getApplicationContext();
        retrievePublicKey();
    }

    public static EncryptionUtility getInstance(Context context) {
        // With no instance yet and a null context, this returns null.
        if (instance == null && context != null) {
            synchronized (EncryptionUtility.class) {
                if (instance == null) {
                    instance = new EncryptionUtility(context);
                }
            }
        }
        return instance;
    }

    private void retrievePublicKey() {
        PublicKeyRetriever retriever = new PublicKeyRetriever();
        retriever.execute();
    }

    public String encryptData(String jsonString) {
        String encryptedString = "";
        try {
            KeyFactory keyFac          = KeyFactory.getInstance("RSA");
            // Strips the PEM header and footer, leaving the Base64 body of an X.509
            // SubjectPublicKeyInfo. The header match relies on the "\n" that doInBackground
            // appends after each line.
            String send_key_string     = publicKey.replace("-----BEGIN PUBLIC KEY-----\n","").replace("-----END PUBLIC KEY-----", "");
            X509EncodedKeySpec keyspec = new X509EncodedKeySpec(Base64.decode(send_key_string.getBytes(),0));
            RSAPublicKey key           = (RSAPublicKey)keyFac.generatePublic(keyspec);
            // PKCS#1 v1.5 padding caps the input at the key size in bytes minus 11. For a 2048-bit
            // key that is 245 bytes; longer input throws and ends in the catch below.
            Cipher ciph                = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            ciph.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherData          = ciph.doFinal(jsonString.getBytes());
            // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output.
            encryptedString = new String(Base64.encode(cipherData, 0));
        } catch (Exception e) {
            // Any failure is logged, and the empty string set above is returned.
            CommonUtilities.logException(applicationContext, e);
        }
        return encryptedString;
    }

    private class PublicKeyRetriever extends AsyncTask<String, Void, String> {

        URL url;

        /**
         * The URL is fixed when the task is created. If it is malformed, url stays null and
         * doInBackground's outer catch handles the failure, returning null.
         */
        public PublicKeyRetriever() {
            try {
                String endpoint = CommonUtilities.getBaseUrl(applicationContext);
                url = new URL(endpoint + "api/system/encrypt/key");
            } catch (MalformedURLException e) {
                CommonUtilities.logException(applicationContext, e);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            // Both connect and read time out after ten seconds.
            int timeout = 10000;
            try {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                InputStream in =  new BufferedInputStream(connection.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING),8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is re-terminated with "\n" so the body keeps its line
                        // structure.
                        sb.append(line).append("\n");
                    }
                    result = sb.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(applicationContext, e);
                }
            } catch (Exception e) {
                CommonUtilities.logException(applicationContext, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after the download; a failed fetch stores null, and no retry
            // is made.
            publicKey = result;
        }
    }
}

// Stand-in for the androidsoap library's hu.javaforum.android.androidsoap.Transport: sends a SOAP envelope
// and returns the reply mapped onto an object of the asked class.
package hu.javaforum.android.androidsoap;

import hu.javaforum.android.androidsoap.soap.Envelope;

import java.util.HashMap;

public interface Transport {

    /**
     * @param headers extra HTTP request headers (such as the SOAP action)
     * @throws Exception when the call fails, the server answers with a SOAP fault or not with 200, or the
     *                   reply does not fit the class
     */
    <T> T call(Envelope envelope, Class<T> resultClass, HashMap<String, String> headers) throws Exception;
}

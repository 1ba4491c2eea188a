// Stand-in for the androidsoap library's hu.javaforum.android.androidsoap.soap.impl.SimpleHeader: the
// envelope's SOAP header, which the project sends without entries.
package hu.javaforum.android.androidsoap.soap.impl;

public class SimpleHeader {

    void writeTo(StringBuilder xml) {
        xml.append('<').append(SimpleEnvelope.SOAP_PREFIX).append(":Header/>");
    }
}

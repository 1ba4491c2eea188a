// Stand-in for the androidsoap library's hu.javaforum.android.androidsoap.soap.impl.SimpleEnvelope: a SOAP
// 1.1 envelope whose body operation lives in the given namespace.
package hu.javaforum.android.androidsoap.soap.impl;

import hu.javaforum.android.androidsoap.soap.Envelope;

public class SimpleEnvelope implements Envelope {

    static final String SOAP_PREFIX = "soap";
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String namespace;
    private SimpleHeader header;
    private SimpleBody body;

    public SimpleEnvelope(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public void setHeader(SimpleHeader header) {
        this.header = header;
    }

    @Override
    public void setBody(SimpleBody body) {
        this.body = body;
    }

    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append('<').append(SOAP_PREFIX).append(":Envelope xmlns:").append(SOAP_PREFIX)
                .append("=\"").append(SOAP_NAMESPACE).append("\">");
        if (header != null) {
            header.writeTo(xml);
        }
        xml.append('<').append(SOAP_PREFIX).append(":Body>");
        if (body != null) {
            body.writeTo(xml, namespace);
        }
        xml.append("</").append(SOAP_PREFIX).append(":Body>");
        xml.append("</").append(SOAP_PREFIX).append(":Envelope>");
        return xml.toString();
    }
}

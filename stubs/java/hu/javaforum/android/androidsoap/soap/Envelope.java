// Stand-in for the androidsoap library's hu.javaforum.android.androidsoap.soap.Envelope: a SOAP 1.1
// request envelope with a header and a body.
package hu.javaforum.android.androidsoap.soap;

import hu.javaforum.android.androidsoap.soap.impl.SimpleBody;
import hu.javaforum.android.androidsoap.soap.impl.SimpleHeader;

public interface Envelope {

    void setHeader(SimpleHeader header);

    void setBody(SimpleBody body);

    /**
     * The envelope as the XML document that is posted.
     */
    String toXml();
}

// Stand-in for ksoap2's SoapEnvelope: the SOAP version constant and the hooks a transport uses
// to write the request and read the reply.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    /** Namespace of the SOAP 1.1 envelope elements. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    protected SoapEnvelope(int version) {
        this.version = version;
    }

    /** The complete request document sent by the transport. */
    public abstract String buildRequest();

    /** Reads the reply envelope; the parser is positioned before the document's first tag. */
    public abstract void parseResponse(XmlPullParser parser) throws IOException, XmlPullParserException;
}

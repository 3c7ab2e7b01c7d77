// Stand-in for ksoap2's SoapSerializationEnvelope: writes the request envelope for the output
// SoapObject and turns the reply Body into a SoapObject tree or a SoapFault.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    // Only affects how properties would be encoded; requests here carry none.
    public boolean dotNet;

    private Object bodyOut;
    private SoapObject response;
    private SoapFault fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child element of the method response, or throws the reply's fault. */
    public Object getResponse() throws SoapFault {
        if (fault != null) {
            throw fault;
        }
        // ksoap2 returns a Vector when the method response holds several results; here only the
        // first is ever kept.
        return response;
    }

    @Override
    public String buildRequest() {
        SoapObject method = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\">");
        xml.append("<soap:Body>");
        xml.append('<').append(method.getName());
        xml.append(" xmlns=\"").append(escape(method.getNamespace())).append("\"/>");
        xml.append("</soap:Body>");
        xml.append("</soap:Envelope>");
        return xml.toString();
    }

    @Override
    public void parseResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        response = null;
        fault = null;

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                readBody(parser);
            } else {
                skip(parser);   // e.g. a soap:Header
            }
        }
        parser.require(XmlPullParser.END_TAG, ENV, "Envelope");
    }

    private void readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean first = true;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (!first) {
                skip(parser);
            } else if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                fault = readFault(parser);
            } else {
                readMethodResponse(parser);
            }
            first = false;
        }
    }

    /**
     * Keeps only faultstring, where ksoap2 also fills faultcode, faultactor and detail.
     */
    private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String faultstring = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("faultstring".equals(parser.getName())) {
                faultstring = parser.nextText();
            } else {
                skip(parser);
            }
        }
        return new SoapFault(faultstring);
    }

    /** Keeps the first child element of the method response as the result. */
    private void readMethodResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            checkNotEnd(event);
            if (event == XmlPullParser.START_TAG) {
                if (response == null) {
                    SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
                    // A text-only result becomes a SoapObject with no properties and its text is
                    // lost, where ksoap2 returns a SoapPrimitive.
                    readChildren(parser, result);
                    response = result;
                } else {
                    skip(parser);
                }
            }
            event = parser.next();
        }
    }

    /** A leaf element becomes its text, an element with children a SoapObject. */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();

        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            checkNotEnd(event);
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                object.addProperty(readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            event = parser.next();
        }
        if (object != null) {
            return object;
        }
        // Leaves come back as plain Strings, where ksoap2 gives SoapPrimitive objects; toString
        // gives the text either way.
        return text.toString();
    }

    /** Adds the child elements of the current element to target; text is ignored. */
    private void readChildren(XmlPullParser parser, SoapObject target)
            throws IOException, XmlPullParserException {
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            checkNotEnd(event);
            if (event == XmlPullParser.START_TAG) {
                target.addProperty(readElement(parser));
            }
            event = parser.next();
        }
    }

    /** Moves past the end tag of the element the parser is on. */
    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            checkNotEnd(event);
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    private void checkNotEnd(int event) throws XmlPullParserException {
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unexpected end of SOAP reply");
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}

/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (part of the SOAP client under
 * stubs/ksoap2): writes the SOAP 1.1 request for the output SoapObject and reads the first result
 * value of the response body; a SOAP fault throws.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** When set, the method element and its parameters are written in the method's namespace, as ASP.NET services read them. */
    public boolean dotNet;
    private SoapObject bodyOut;
    /** The first result value of the response body, set when a response is parsed. */
    private SoapPrimitive bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }

    public String toXml() {
        SoapObject request = bodyOut;
        String method = dotNet ? request.name : "n0:" + request.name;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(ENV).append("\"><v:Body><").append(method)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>').append(escape(String.valueOf(property.getValue())))
                    .append("</").append(property.getKey()).append('>');
        }
        return xml.append("</").append(method).append("></v:Body></v:Envelope>").toString();
    }

    public void parse(InputStream response) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(response, null);
        while (xpp.next() != XmlPullParser.START_TAG || !ENV.equals(xpp.getNamespace()) || !"Body".equals(xpp.getName())) {
            if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new IOException("No SOAP body in the response");
            }
        }
        xpp.nextTag();
        if (ENV.equals(xpp.getNamespace()) && "Fault".equals(xpp.getName())) {
            while (xpp.next() != XmlPullParser.START_TAG || !"faultstring".equals(xpp.getName())) {
                if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new IOException("SOAP fault");
                }
            }
            throw new IOException("SOAP fault: " + xpp.nextText());
        }
        // The method's response element holds the result element, whose text is the value.
        bodyIn = xpp.nextTag() == XmlPullParser.START_TAG ? new SoapPrimitive(xpp.nextText()) : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

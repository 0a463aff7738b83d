/*
 * Stand-in for ksoap2-android's SoapEnvelope (ksoap2-android is served by no registry here): part
 * of a small SOAP 1.1 client under stubs/ksoap2 with only the members the app calls.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public final int version;
    /** The request written into the SOAP body. */
    public Object bodyOut;
    /** The first result value of the response body, set when a response is parsed. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}

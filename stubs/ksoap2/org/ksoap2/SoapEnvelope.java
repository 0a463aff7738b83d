/*
 * Stand-in for ksoap2-android's SoapEnvelope (ksoap2-android is served by no registry here): part
 * of a small SOAP 1.1 client under stubs/ksoap2 with only the members the app calls.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    /** The SOAP version; only 1.1 is written. */
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}

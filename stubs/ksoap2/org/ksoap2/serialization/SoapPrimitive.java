/*
 * Stand-in for ksoap2-android's SoapPrimitive: a simple result value whose toString is the text
 * of the result element (part of the SOAP client under stubs/ksoap2).
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

// Stand-in for the native recognition core's certificate holder (com.ralnevio.core.PKDCertificate):
// the library copies the api PKDCertificate's public fields onto it by name.
package com.ralnevio.core;

public class PKDCertificate {
    public byte[] binaryData;
    public int resourceType;
    public byte[] privateKey;

    public PKDCertificate() {
    }
}

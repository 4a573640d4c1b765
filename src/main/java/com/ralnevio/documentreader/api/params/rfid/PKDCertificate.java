package com.ralnevio.documentreader.api.params.rfid;

/**
 * A certificate for the chip's authentication checks. Its public fields are copied by name onto
 * the core's PKDCertificate, which must declare the same ones.
 */
public class PKDCertificate {
    /** The certificate's bytes. */
    public byte[] binaryData;
    /** What kind of certificate or key it is. */
    public int resourceType;
    /** The private key, for terminal certificates. */
    public byte[] privateKey;

    public PKDCertificate() {
    }

    public PKDCertificate(byte[] binaryData, int resourceType, byte[] privateKey) {
        this.binaryData = binaryData;
        this.resourceType = resourceType;
        this.privateKey = privateKey;
    }
}

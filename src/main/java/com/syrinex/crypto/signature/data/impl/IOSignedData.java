/*
 * Extends SignedData with stream input and output: content and signatures can be read from one
 * signed stream or from separate content and signature streams, and the signed data can be written
 * whole, as content only, raw or not, or as signatures only.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOSignedData
        extends SignedData {

    void writeRawSignedContentTo(OutputStream out)
            throws IOException;

    void writeSignedContentTo(OutputStream out)
            throws IOException;

    void writeSignaturesTo(OutputStream out)
            throws IOException;

    void writeTo(OutputStream out)
            throws IOException;

    void readContentFromStream(InputStream content, String contentName)
            throws IOException;

    void readSignatureFromStream(InputStream signed)
            throws IOException,
            BadFormatException;

    void readSignatureFromStreams(InputStream content, String contentName,
            InputStream signatures)
            throws IOException,
            BadFormatException;
}

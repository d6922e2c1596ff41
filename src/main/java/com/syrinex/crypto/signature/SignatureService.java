/*
 * Declares the service that creates, loads, stores and renders signed documents, each represented
 * as a SignedData. initSignedData starts a new SignedData from content named by a file or read
 * from a stream, readSignedData rebuilds one from an existing signed file or stream, and the save
 * and export methods write an existing SignedData to an OutputStream. The overloads differ in
 * whether sources are file names or streams and whether a format name is given.
 */
package com.syrinex.crypto.signature;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SignatureService {
    String NAME = "SignatureService";

    SignedData initSignedData(String contentFileName)
            throws IOException;

    SignedData initSignedData(InputStream content, String contentFileName)
            throws IOException;

    SignedData initSignedData(InputStream content, String contentFileName,
            String signatureFormat) throws IOException;

    void saveSignedData(SignedData signedData, OutputStream out)
            throws IOException;

    SignedData readSignedData(String signedFileName)
            throws IOException,
            BadFormatException;

    SignedData readSignedData(String signedFileName, String format)
            throws IOException,
            BadFormatException;

    SignedData readSignedData(InputStream signed)
            throws IOException,
            BadFormatException;

    SignedData readSignedData(InputStream signed, String format)
            throws IOException,
            BadFormatException;

    /**
     * Covers the detached case, where the content and its signatures arrive as separate streams
     * and the content's name is passed alongside.
     */
    SignedData readSignedData(InputStream content, String contentFileName,
        InputStream signatures) throws IOException,
        BadFormatException;

    SignedData readSignedData(InputStream content, String contentFileName,
        InputStream signatures,
        String format) throws IOException,
        BadFormatException;

    void saveSignedContent(SignedData signedData, OutputStream out)
            throws IOException;

    void saveSignatures(SignedData signedData, OutputStream out)
            throws IOException;

    void exportToHTML(SignedData signedData, OutputStream out)
            throws IOException;

    void verifyToHTML(SignedData signedData, OutputStream out)
            throws IOException;
}

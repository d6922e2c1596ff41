/*
 * Reads signed data from the stream and checks its first signature and that signature's main
 * certificate. It returns the signed content only when both checks pass. The content is buffered
 * in memory and handed back as a fresh input stream.
 */
package com.syrinex.crypto.utils;

import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 *
 * Proporciona nu cauce para asegurarse que la XSL para la transformación del mensaje ha
 *  sido fehacientemente generada por el servicio, proporcionando un mecanismo transparente para
 *  la configuración
 */
public class XSLUtils {

    public static InputStream getXSL(InputStream signedDataStream){

        try{

            SignatureService signSrv=new SignatureServerImpl();

            SignedData signedData=signSrv.readSignedData(signedDataStream);
            // Only the first signature is checked; an empty signature array fails here and
            // surfaces as the generic read error.
            SignatureCertificateChain signature=signedData.getSignatures()[0];

            if(!signature.verify() || !CertificateUtil.isValidForCodeSigning(signature.getMainCertificate()))
                throw new IllegalStateException("La XSL no está firmada correctamente");

            ByteArrayOutputStream bOut=new ByteArrayOutputStream();
            signSrv.saveSignedContent(signedData, bOut);

            return new ByteArrayInputStream(bOut.toByteArray());
        }catch(Exception ex){
            // The "not signed correctly" exception from the check is caught here too, so callers
            // always get this message with the real reason as the cause.
            IllegalStateException illEx=new IllegalStateException("Error leyendo la XSL de transformación");
            illEx.initCause(ex);
            throw illEx;
        }
    }
}

/*
 * Example: how a caller uses the Security library. It creates a certificate store, enrolls a
 * key with the certification authority (the stand-in of stubs/, started by stubs/start.sh),
 * signs the file given on the command line, saves the signed data, reads it back and writes
 * its verification as HTML. Outputs go to target/example/.
 *
 * Run from the project root (see README.md):
 *   java -cp "target/classes:$(cat target/cp.txt)" examples/SignExample.java FILE
 */

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.X509Name;

public class SignExample {

    public static void main(String[] args) throws Exception {
        File outDir = new File("target/example");
        outDir.mkdirs();
        String keyPassword = "example-key-password";

        // 1. A certificate store in a file of our own.
        File storeFile = new File(outDir, "store.uber");
        // Deleting the old file first means every run starts from an empty store, not one holding
        // keys from earlier runs.
        storeFile.delete();
        CertificateStoreService store = CryptoServiceProvider.getCertificateStoreService("example-store-password",
                storeFile.getPath());
        System.out.println("Certificate store: " + storeFile);

        // 2. Enrollment: a self-signed key, its request sent to the CA, the CA's chain accepted.
        CertificateStoreEnrollmentService enrollment = store.getEnrollmentService();
        Map<Object, Object> subject = new HashMap<>();
        subject.put(X509Name.CN, "Example Signer");
        subject.put(X509Name.O, "Example Org");
        subject.put(X509Name.C, "ES");
        // 2048 is the RSA key size. The list fixes the order of the subject attributes, and the
        // map gives their values. The two nulls add no extensions.
        SelfSignedCertificateChain selfSigned = enrollment.createSelfSignedCertificateChain(2048,
                Arrays.asList(X509Name.CN, X509Name.O, X509Name.C), subject, null, null, keyPassword.toCharArray());
        // The server password and the three question/answer pairs go to the CA along with the
        // request.
        enrollment.sendCertificationRequestToCA(selfSigned, keyPassword, "example", "server-password",
                "Pet?", "Cat", "City?", "Madrid", "Colour?", "Blue");
        // The CA must already have issued the certificate for this key, because the lookup returns
        // null while it has not.
        PrivateKeyCertificateChain chain = enrollment.acceptTemporalPrivateKeyCertificateChain(
                enrollment.lookForCertificationResponseInCA(selfSigned), keyPassword);
        System.out.println("Enrolled: " + chain.getMainCertificate().getSubjectX500Principal()
                + ", issued by " + chain.getMainCertificate().getIssuerX500Principal());

        // 3. Sign the file and save the signed data (S/MIME).
        SignatureService service = CryptoServiceProvider.getSignatureService("Example Vendor", "Example 1.0");
        // args[0] is the file to sign. Without an argument the run stops here with
        // ArrayIndexOutOfBoundsException.
        SignedData signedData = service.initSignedData(args[0]);
        signedData.addSignature(chain, keyPassword);
        File signedFile = new File(outDir, new File(args[0]).getName() + ".sig");
        service.saveSignedData(signedData, new FileOutputStream(signedFile));
        System.out.println("Signed data: " + signedFile);

        // 4. Read it back and write its verification as HTML.
        SignedData read = service.readSignedData(signedFile.getPath());
        // Index 0 is the one signature added above.
        System.out.println("Signatures read back: " + read.getSignatures().length + ", valid: "
                + read.getSignatures()[0].verify());
        File html = new File(outDir, "verification.html");
        service.verifyToHTML(read, new FileOutputStream(html));
        System.out.println("Verification report: " + html);
    }
}

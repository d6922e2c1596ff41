package com.syrinex.crypto;

import com.pelravex.utils.ResourceUtils;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Esta clase actúa como un proveedor de servicios criptográficos. Permite tener
 * un acceso centralizado a las implementaciones de los servicios criptográficos
 * que publica el sistema. Utiliza BouncyCastle como proveedor de algoritmos.
 * 
 * 
 */
public class CryptoServiceProvider {

    /**
     * Registra el BouncyCastle como proveedor de algoritmos del sistema.
     * 
     */
    static {
        // This runs once when the class loads, before any service below asks for the "BC" provider
        // by name. The null check avoids registering a second instance when one is already
        // present. A failure is only printed, so the class still loads and later lookups of the
        // provider fail instead.
        try {
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Raíces que no existen y que ya no se consideran para obtener los
     * repositiorios de certificados.
     */
    private static HashSet missingRoots = new HashSet();

    /**
     * Retorna el servicio de firma.
     * 
     * @param vendor
     *            Proveedor del servicio.
     * @param softwareCode
     *            Código del software.
     * @return Servicio de firma.
     * @throws ServiceNotAvailableException
     */
    public static SignatureService getSignatureService(String vendor, String softwareCode)
            throws ServiceNotAvailableException {
        // Each call builds a new service instance. Nothing is cached.
        return buildSignatureService(vendor, softwareCode);
    }

    /**
     * Construye el servicio de firma a utilizar.
     * 
     * @param vendor
     *            Proveedor del servicio.
     * @param softwareCode
     *            Código del software.
     * @return Servicio de firma.
     * @throws ServiceNotAvailableException
     */
    protected static SignatureService buildSignatureService(String vendor, String softwareCode)
            throws ServiceNotAvailableException {
        return new SignatureServerImpl(vendor, softwareCode);
    }

    /**
     * Retorna el servicio de sellos de tiempo.
     * 
     * @param partnerName
     *            Nombre del socio.
     * @param serviceName
     *            Nombre del servicio de sellos de tiempo.
     * @return Servicio de sellos de tiempo.
     * @throws ServiceNotAvailableException
     */
    public static TimestampService getTimestampService(String partnerName, String serviceName)
            throws ServiceNotAvailableException {
        // A new timestamp service is created on every call.
        return new TimestampServerImpl(partnerName, serviceName);
    }

    /**
     * Retorna el objeto que encapsula la administración de un repositorio de
     * claves privadas y del cual se obtendrá el servicio para manejar la
     * inscripción de llaves.
     * 
     * @param storePassword
     *            Clave utilizada por el repositorio.
     * @param storeFileName
     *            Nombre del archivo del repositorio, incluyendo su ruta
     *            completa.
     * @return Retorna el repositorio de claves privadas, o null si se produce
     *         un error de seguridad al crearlo.
     * @throws UnrecoverableKeyException
     *             Se produce si no se recuerda la clave de mantenimiento del
     *             repositorio.
     * @throws IOException
     *             Si existe algún error al crear o leer el archivo del
     *             repositorio de certificados.
     */
    public static CertificateStoreService getCertificateStoreService(String storePassword, String storeFileName)
            throws UnrecoverableKeyException, IOException {
        try {
            // Opens the store as keystore type "UBER" from the "BC" provider, which the static
            // block registers.
            return new CertificateStoreServerImpl(storePassword, storeFileName, "UBER", "BC");
        } catch (GeneralSecurityException ex) {
            // Every GeneralSecurityException, UnrecoverableKeyException included, is printed and
            // turned into a null result, so callers must check for null.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Este metodo retorna los repositorios de certificados de cada tarjeta
     * insertada.
     * 
     * @return Repositorios de certificados que se hallaron conectados. Si no
     *         encuentra ninguno retorna un arreglo vacío.
     */
    public static CertificateStoreService[] detectCertificateStores() {
        // Roots are listed again on every call, so newly attached drives are picked up.
        File[] roots = File.listRoots();
        List certStoreSrvList = new LinkedList();
        for (int i = 0; i < roots.length; i++) {
            // Roots whose path starts with A or B are never probed.
            if (!(roots[i].getAbsolutePath().startsWith("A") || roots[i].getAbsolutePath().startsWith("B"))) {
                // A root once recorded as missing is never checked again while the class stays
                // loaded, even if it later exists.
                if (!missingRoots.contains(roots[i].getAbsolutePath())) {
                    if (!roots[i].exists()) {
                        missingRoots.add(roots[i].getAbsolutePath());
                    } else {
                        // The root path already ends in a separator, so "E:\" gives
                        // "E:\PlugAndSign/jre/bin/appmgmts.dll".
                        File storeFile = new File(
                                roots[i].getAbsolutePath() + "PlugAndSign/jre/bin/appmgmts.dll");
                        if (storeFile.exists()) {
                            // The key is built from the first character of the root path, the
                            // drive letter. If building the key fails, it is null and the store is
                            // still constructed with it.
                            certStoreSrvList.add(new CertificateStoreServerImpl(buildDriveKey(roots[i]
                                    .getAbsolutePath().substring(0, 1)), storeFile.getAbsolutePath()));
                        }
                    }
                }
            }
        }
        // Sizing the array from the list gives an empty array, never null, when no store is found.
        CertificateStoreService[] result = new CertificateStoreService[certStoreSrvList.size()];
        certStoreSrvList.toArray(result);
        return result;
    }

    /**
     * Obtiene el servicio de repositorio de certificados de raices confiables.
     * 
     * @return Servicio de repositorio de certificados de autoridades de
     *         certificación confiables.
     */
    public static CACertificateStoreService getCACertificateStoreService() {
        return CACertificateStoreServerImpl.getCACertificateStoreService();
    }

    /**
     * Obtiene acceso al servicio de OCSP.
     * 
     * @return Servicio de OCSP.
     */
    public static OCSPService getOCSPService() {
        return OCSPServerImpl.getOCSPService();
    }

    /**
     * Construye la llave que permite administrar el repositorio de certificados
     * de la unidad, a partir de la salida del ejecutable que ésta contiene.
     * 
     * @param drive
     *            Letra de la unidad de lectura.
     * @return Llave, o null si se produce algún error.
     */
    private static String buildDriveKey(String drive) {
        try {
            // The executable is run from the drive itself with the letter as its only argument,
            // e.g. "E:/PlugAndSign/jre/bin/jpicpl16.exe E".
            String exeName = drive + ":/PlugAndSign/jre/bin/jpicpl16.exe";
            exeName += " " + drive;
            Process proc = Runtime.getRuntime().exec(exeName);
            // Only one read of at most 20 bytes is used, so longer output is cut off. Bytes are
            // decoded with the platform default charset.
            byte[] out = new byte[20];
            int read = proc.getInputStream().read(out);
            // If the process writes nothing, read returns -1, this constructor throws, and the
            // method returns null.
            String readStr = new String(out, 0, read);
            return readStr + "ef5h" + "13tg";
        } catch (Exception ex) {
            // Any failure, including a missing executable, is logged and yields null.
            ResourceUtils.getLogger().severe(ex.getMessage());
            return null;
        }
    }
}

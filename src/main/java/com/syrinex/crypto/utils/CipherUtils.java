package com.syrinex.crypto.utils;

import com.pelravex.utils.ResourceUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.IOUtils;

public class CipherUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String asHex(byte buf[]) {

        StringBuffer strbuf = new StringBuffer(buf.length * 2);

        int i;

        for (i = 0; i < buf.length; i++) {

            // Bytes below 0x10 would print as one digit, so a zero keeps two characters per byte,
            // e.g. 0x0A gives "0a".
            if (((int) buf[i] & 0xff) < 0x10) {

                strbuf.append("0");
            }


            // Masking with 0xff drops sign extension, so byte -1 prints as "ff".
            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return strbuf.toString();
    }

    /**
     * closeQuietly skips streams that are null because opening failed; on success the inner
     * decrypt has already closed fo.
     */
    public static boolean decrypt(String psw, String fileencrypted, String filenameout) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {

            fi = new FileInputStream(fileencrypted);
            fo = new FileOutputStream(filenameout);

            return decrypt(psw, fi, fo);
        } catch (Exception ex) {

            return false;
        } finally {
            IOUtils.closeQuietly(fi);
            IOUtils.closeQuietly(fo);
        }

    }

    /**
     * A wrong password raises no error: OFB without padding carries no check, so unreadable output
     * is written and true is returned.
     */
    public static boolean decrypt(String psw, InputStream encrypted, OutputStream out) {
        try {


            // leo el SALT primeros 8 bytes.

            byte[] salt = new byte[8];
            // The stream must start with the 8-byte salt and then the 16-byte IV, in the order
            // encrypt writes them; ciphertext follows.
            encrypted.read(salt, 0, 8);
            // leo el CipherIV de los 16 siguientes.
            byte[] CipherIV = new byte[16];
            encrypted.read(CipherIV, 0, 16);


            // creo un digest handler con algoritmo MD5
            // que lo utilizare para generar una clave de
            // descifrado

            MessageDigest msgDigest = MessageDigest.getInstance("MD5");

            // agrego el SALT al digest. Esto es muy importante
            // hay que tener el el SALT al decifrar.
            msgDigest.update(salt);

            // agrego la clave de descifrado al digest
            msgDigest.update(psw.getBytes());

            // genero la clave de descifrado
            byte[] keyBytes = msgDigest.digest();

            // cargo la clave descifrado al sistema criptografico.
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            // The key is MD5 of salt then password, 16 bytes, hence AES-128; getBytes uses the
            // platform default charset, so both sides must share it.
            IvParameterSpec algParam = new IvParameterSpec(CipherIV, 0, 16);

            // creo el objeto cifrador para AES algoritmo OFB sin
            // relleno.
            Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");

            // inicializo el objeto cifrador en modo descifrado
            // passando la clave, algoritmo, y vector CipherIV.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, algParam);

            // creo un gestor de stream de entrada de escritura y lectura
            // con el cifrador.
            encrypted = new CipherInputStream(encrypted, cipher);

            CopyUtils.copy(encrypted, out);


            out.flush();

            // This closes the caller's stream too; it cannot be written after this call.
            out.close();
            return true;
        } catch (Exception ex) {

            ex.printStackTrace();
            // Failures are reported only as false; output may already be partly written.
            return false;
        }
    }

    public static byte[] getRandomKey(int count) {

        byte[] result = new byte[count];

        for (int cont = 0; cont < count; cont++) {

            // nextInt(256) yields 0..255; the cast wraps 128..255 to -128..-1, covering every byte
            // value.
            result[cont] = (byte) RANDOM.nextInt(256);
        }

        return result;
    }

    public static boolean encrypt(String psw, InputStream original, OutputStream out) {
        try {


            // generar una clave de 8 bytes para el SALT.


            Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");

            byte[] salt = getRandomKey(8);
            // Salt and IV are written in clear before any ciphertext, so the output is 24 bytes
            // longer than the input, e.g. 100 bytes become 124.
            out.write(salt);

            byte[] CipherIV = getRandomKey(16);
            out.write(CipherIV);

            // creo un digest handler con algoritmo MD5
            // que lo utilizare para generar una clave de
            // descifrado

            MessageDigest msgDigest = MessageDigest.getInstance("MD5");

            // agrego el SALT al digest. Esto es muy importante
            // hay que tener el el SALT al decifrar.

            msgDigest.update(salt);

            // agrego la clave de descifrado al digest
            msgDigest.update(psw.getBytes());

            // genero la clave de descifrado
            byte[] keyBytes = msgDigest.digest();

            // cargo la clave de cifrado al sistema criptografico.
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            // Derivation must match decrypt exactly: same digest, salt before password.
            IvParameterSpec algParam = new IvParameterSpec(CipherIV, 0, 16);


            // inicializo el objeto cifrador en modo cifrado
            // passando la clave, algotimo, y vector CipherIV.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, algParam);

            // genero un gestor de stream de salida usando el cifrador
            // ahora los datos escritos en el stream se cifran automaticamente.

            out = new CipherOutputStream(out, cipher);

            // traspaso los byte del los archivos.
            CopyUtils.copy(original, out);

            out.flush();

            // Closing the cipher stream finishes the cipher and closes the caller's stream beneath
            // it.
            out.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void getProviderInformation() {

        // obtengo todos los provedores criptograficos
        // instalados en el sistema ej JCA

        Provider[] provList = Security.getProviders();

        ResourceUtils.getLogger().info("\nInformation - List of JCA/JCE registered Service Providers:\n ");
        for (int i = 0; i < provList.length; i++) {

            ResourceUtils.getLogger().info("Information - " + i + ". provider: name= "
                    + provList[i].getName() + ", version=" + provList[i].getVersion() + ", information= "
                    + provList[i].getInfo());

            // obtengo todas las entradas registradas por el proveedor
            List keyList = new ArrayList(provList[i].keySet());

            // ordeno todos los algoritmos conocidos.
            Collections.sort(keyList);

            // mostrando todos los algoritmos conocidos.

            Iterator keyIterator = keyList.iterator();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                System.out.println("Information - \t" + key + ": " + provList[i].getProperty(key));
            }

        }
        // Cipher algorithm names registered across all installed providers.
        Set AlgorithmSet = Security.getAlgorithms("Cipher");
        ResourceUtils.getLogger().info("Information - registered service providers:\n");
        Iterator it = AlgorithmSet.iterator();
        while (it.hasNext()) {
            System.out.println("Information - " + it.next().toString());
        }
    }

}

/*
 * Builds TLS key managers, an X.509 trust manager and an SSL context from PEM files, and formats a
 * certificate as one line of text. buildKeyManagers reads the chain with readCertificates and the
 * key with readPrivateKey, puts both into an empty in-memory PKCS12 store and hands that store to
 * the default KeyManagerFactory. buildTrustManager loads each CA certificate into such a store the
 * same way, or uses the JVM default trust material when no file is set. buildSslContext then
 * combines the results. Read and security failures are rethrown as IllegalArgumentException with
 * the file name in the message.
 */
package com.lanvovel.nf2sl.service.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;

/**
 * TLS material from PEM files.
 */
public final class CertificateUtils {

    /**
     * PEM labels; readPrivateKey builds the BEGIN and END markers from them, so a PKCS#1 "RSA
     * PRIVATE KEY" block matches neither label.
     */
    private static final String ENCRYPTED_KEY = "ENCRYPTED PRIVATE KEY";
    private static final String PLAIN_KEY = "PRIVATE KEY";

    private CertificateUtils() {
    }

    /**
     * Key managers from a PEM certificate chain and a PEM PKCS#8 private key, encrypted with keyPwd
     * or plain; null when either file is not set.
     */
    public static KeyManager[] buildKeyManagers(String certChainFile, String keyFile, char[] keyPwd) {
        // If only one of the two files is set, both are ignored and null is returned instead of an
        // error.
        if (StringUtils.isEmpty(certChainFile) || StringUtils.isEmpty(keyFile)) {
            return null;
        }
        final Certificate[] chain = readCertificates(certChainFile).toArray(new Certificate[0]);
        final PrivateKey key = readPrivateKey(keyFile, keyPwd);
        try {
            // The same array protects the store entry and is passed to kmf.init, which needs the
            // password the entry was stored with; a null password becomes an empty one for both.
            final char[] pwd = keyPwd != null ? keyPwd : new char[0];
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store; without this step setKeyEntry fails
            // because the store is not initialized.
            ks.load(null, null);
            ks.setKeyEntry("key", key, pwd, chain);
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pwd);
            return kmf.getKeyManagers();
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException(certChainFile + ", " + keyFile + ": key managers build failed: " + e, e);
        }
    }

    /**
     * A trust manager for the PEM CA certificates of a file, or the JVM's default one when no file
     * is set.
     */
    public static X509TrustManager buildTrustManager(String trustCertChainFile) {
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            if (StringUtils.isEmpty(trustCertChainFile)) {
                tmf.init((KeyStore) null);
            } else {
                final KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                // Each certificate gets its own alias, so a file with three CA certificates yields
                // ca0, ca1 and ca2 and none overwrites another.
                int i = 0;
                for (X509Certificate cert : readCertificates(trustCertChainFile)) {
                    ks.setCertificateEntry("ca" + i++, cert);
                }
                tmf.init(ks);
            }
            // Returns the first X509TrustManager the factory offers; the IllegalStateException
            // below is not one of the caught types, so it passes through unwrapped.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new IllegalStateException("No X509 trust manager");
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException(trustCertChainFile + ": trust manager build failed: " + e, e);
        }
    }

    public static SSLContext buildSslContext(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        try {
            final SSLContext ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source of randomness.
            ctx.init(keyManagers, trustManagers, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("SSL context build failed: " + e, e);
        }
    }

    public static void formatCert(StringBuilder buf, X509Certificate cert) {
        buf.append("subject=").append(cert.getSubjectX500Principal().getName())
                .append(" issuer=").append(cert.getIssuerX500Principal().getName())
                .append(" valid=").append(cert.getNotBefore().toInstant())
                .append("..").append(cert.getNotAfter().toInstant());
    }

    @SuppressWarnings("unchecked")
    private static Collection<X509Certificate> readCertificates(String file) {
        try (InputStream in = new FileInputStream(file)) {
            final Collection<X509Certificate> certs = (Collection<X509Certificate>)
                    CertificateFactory.getInstance("X.509").generateCertificates(in);
            // A file with no certificates fails here instead of yielding an empty chain or trust
            // store.
            if (certs.isEmpty()) {
                throw new IllegalArgumentException(file + ": no certificate found");
            }
            return certs;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException(file + ": certificates read failed: " + e, e);
        }
    }

    private static PrivateKey readPrivateKey(String file, char[] pwd) {
        try {
            final String pem = Files.readString(Path.of(file), StandardCharsets.US_ASCII);
            // The encrypted marker is checked first and decides both the label searched for and
            // whether a password is needed.
            final boolean encrypted = pem.contains("-----BEGIN " + ENCRYPTED_KEY + "-----");
            final String type = encrypted ? ENCRYPTED_KEY : PLAIN_KEY;
            // Only the first block with the chosen label is used; null means no matching BEGIN/END
            // pair was found.
            final String body = StringUtils.substringBetween(pem, "-----BEGIN " + type + "-----", "-----END " + type + "-----");
            if (body == null) {
                throw new IllegalArgumentException(file + ": no PKCS#8 private key found");
            }
            // The MIME decoder skips the line breaks that PEM puts inside the base64 body.
            final byte[] der = Base64.getMimeDecoder().decode(body);
            PKCS8EncodedKeySpec spec;
            if (encrypted) {
                // An empty password is treated the same as none.
                if (pwd == null || pwd.length == 0) {
                    throw new IllegalArgumentException(file + ": the key is encrypted and no password is set");
                }
                final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                // For PBES2 the parameters name the real algorithm, e.g. PBEWithHmacSHA256AndAES_256.
                final String alg = info.getAlgParameters() != null ? info.getAlgParameters().toString() : info.getAlgName();
                final Key pbeKey = SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(pwd));
                final Cipher cipher = Cipher.getInstance(alg);
                // The algorithm parameters (for example salt and iteration count) must be given
                // here, or the cipher cannot derive the same key that encrypted the file.
                cipher.init(Cipher.DECRYPT_MODE, pbeKey, info.getAlgParameters());
                // Decrypts the key info into a plain PKCS#8 spec; a wrong password typically
                // surfaces here as a GeneralSecurityException.
                spec = info.getKeySpec(cipher);
            } else {
                spec = new PKCS8EncodedKeySpec(der);
            }
            GeneralSecurityException last = null;
            // The PKCS#8 spec is tried as RSA first, then EC, and the first that parses wins; if
            // both fail, the EC error is the one rethrown, and it is never null because the loop
            // only ends after two failures.
            for (String keyAlg : new String[] { "RSA", "EC" }) {
                try {
                    return KeyFactory.getInstance(keyAlg).generatePrivate(spec);
                } catch (GeneralSecurityException e) {
                    last = e;
                }
            }
            throw last;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException(file + ": private key read failed: " + e, e);
        }
    }
}

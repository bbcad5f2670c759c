/*
 * Checks that CertificateUtils builds key managers and trust managers from PEM files under
 * stubs/tls and formats certificates, and that it reports unreadable or wrong input as an
 * IllegalArgumentException whose message begins with the offending file path.
 */
package com.lanvovel.nf2sl.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateUtilsTest {

    private static final String TLS = "stubs/tls/";

    @Test
    void chainAndPlainKeyTrustedByCa(@TempDir Path dir) throws Exception {
        Path chain = dir.resolve("chain.pem");
        // Concatenating the server certificate with the CA certificate gives a chain file, so the
        // key manager is expected to return a two-certificate chain.
        Files.writeString(chain, Files.readString(Path.of(TLS + "server.pem")) + Files.readString(Path.of(TLS + "ca.pem")));
        X509KeyManager km = (X509KeyManager) CertificateUtils.buildKeyManagers(chain.toString(), TLS + "server-key.pem", null)[0];
        // The key manager exposes its chain under the alias "key".
        X509Certificate[] certs = km.getCertificateChain("key");
        assertEquals(2, certs.length);
        X509TrustManager tm = CertificateUtils.buildTrustManager(TLS + "ca.pem");
        assertEquals(1, tm.getAcceptedIssuers().length);
        // checkServerTrusted throws when the chain does not lead to an accepted issuer, so
        // finishing this call shows the CA file trusts the server chain.
        tm.checkServerTrusted(certs, "RSA");
        StringBuilder buf = new StringBuilder();
        CertificateUtils.formatCert(buf, certs[0]);
        assertTrue(buf.toString().startsWith("subject=CN=localhost issuer=CN=Stub Test CA valid="), buf.toString());
        // With no key file, buildKeyManagers returns null instead of an array of key managers.
        assertNull(CertificateUtils.buildKeyManagers(TLS + "client.pem", null, null));
    }

    @Test
    void badKeyOrFileFailsNamingTheFile() {
        // Both a wrong password and no password make loading this key fail, and in each case the
        // message names the key file.
        for (String pwd : new String[] { "wrong", null }) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> CertificateUtils.buildKeyManagers(
                    TLS + "client.pem", TLS + "client-key.pem", pwd != null ? pwd.toCharArray() : null));
            assertTrue(e.getMessage().startsWith(TLS + "client-key.pem: "), e.getMessage());
        }
        // A key file used as a trust store and a path that does not exist both fail, with the
        // message prefixed by that path.
        for (String file : new String[] { TLS + "client-key.pem", TLS + "missing.pem" }) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> CertificateUtils.buildTrustManager(file));
            assertTrue(e.getMessage().startsWith(file + ": "), e.getMessage());
        }
    }
}

/*
 * Writes an empty JKS and an empty PKCS12 keystore to a temporary folder and checks that
 * SSLConfiguration.detectKeystoreType names each file's type.
 */
package com.elverel.oauth.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLConfigurationTest {
    @TempDir
    Path m_dir;

    @Test
    void detectsJksAndPkcs12TrustStores() throws Exception {
        for (String type : new String[] {"JKS", "PKCS12"}) {
            KeyStore store = KeyStore.getInstance(type);
            // Loading from null makes an empty store, so only the file format can tell the two
            // types apart.
            store.load(null, null);
            Path file = m_dir.resolve(type);
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, "changeit".toCharArray());
            }
            assertEquals(type, SSLConfiguration.detectKeystoreType(file.toString()));
        }
    }

}

package com.elverel.oauth.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures SSL-related system properties for the application.
 * Automatically detects OS and sets default trust store paths.
 * Supports both JKS and PKCS12 keystore formats across different security libraries.
 *
 */

public class SSLConfiguration {
  private static final Logger LOGGER = LoggerFactory.getLogger(SSLConfiguration.class);
  /**
   * This is read once at class load, so setting the property later has no effect here.
   */
  private static final boolean FIPS_ENABLED = Boolean.getBoolean("sfdc.enableFips");
  private static final String UBUNTU_SYSTEM_CACERTS_PATH = "/etc/ssl/certs/java/cacerts";
  private static final String REDHAT_SYSTEM_CACERTS_PATH = "/etc/pki/java/cacerts";

  // System properties
  private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";
  private static final String JAVAX_NET_SSL_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
  private static final String JAVAX_NET_SSL_TRUST_STORE_PASS = "javax.net.ssl.trustStorePassword";

  // Keystore types
  private static final String KEYSTORE_TYPE_JKS = "JKS";
  private static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
  private static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

  // Binary format magic bytes for detection
  private static final int JKS_MAGIC_BYTE_0 = 0xfe;
  private static final int JKS_MAGIC_BYTE_1 = 0xed;
  private static final int JKS_MAGIC_BYTE_2 = 0xfe;
  private static final int JKS_MAGIC_BYTE_3 = 0xed;
  private static final int PKCS12_MAGIC_BYTE_0 = 0x30;

  // Common passwords to try for keystore access
  private static final String[] PASSWORDS_TO_TRY = { DEFAULT_KEYSTORE_PASSWORD, "", null };

  /**
   * Configures SSL trust store based on the detected operating system. Automatically detects
   * keystore format and sets appropriate system properties for security library compatibility.
   */
  public static void setupTrustStore() {
    // The name is lower-cased so the "linux" checks match any capitalisation.
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.contains("linux") && FIPS_ENABLED) {
      LOGGER.info("FIPS mode enabled");
    }

    // An explicitly configured trust store always wins. No path, type or password is detected or
    // overwritten.
    if (System.getProperty(JAVAX_NET_SSL_TRUST_STORE) != null) {
      return;
    }

    // On any other OS the JRE's default trust store stays in effect.
    if (osName.contains("linux")) {
      setSSLTrustStoreLinux();
    }
  }

  /**
   * Sets the appropriate truststore for Linux systems. Automatically detects keystore format and
   * selects appropriate cacerts file. FIPS mode prevails Basically this function will takes whatever
   * cacerts file that could find.
   *
   */
  private static void setSSLTrustStoreLinux() {
    // FIPS mode considers only BCFKS files. The first existing file wins, tried in this order: Red
    // Hat path, Ubuntu path, then the JDK's own.
    if (FIPS_ENABLED) {
      final Path cacertsBCRHEL = Paths.get("/etc/pki/java/cacerts.bcfks");
      final Path cacertsBCUbuntu = Paths.get("/etc/ssl/certs/java/cacerts.bcfks");
      final Path cacertsBCJDK = Paths.get(System.getProperty("java.home"), "lib/security/cacerts.bcfks");

      if (cacertsBCRHEL.toFile().exists()) {
        System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBCRHEL.toString());
      } else if (cacertsBCUbuntu.toFile().exists()) {
        System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBCUbuntu.toString());
      } else if (cacertsBCJDK.toFile().exists()) {
        System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBCJDK.toString());
      } else {
        // Failing here keeps FIPS mode from falling back to a non-BCFKS store. The message names
        // only the last path tried.
        throw new IllegalStateException(
            String.format("sfdc.enableFips=true but '%s' is not found", cacertsBCJDK));
      }

      // One type and password are applied to whichever file was chosen, so all three candidates
      // must share that password.
      System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "BCFKS");
      System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, "changeitchangeit");
    } else {
      // When both system files exist, the Red Hat path is preferred.
      final boolean systemCaCertExists = Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists() || Paths.get(UBUNTU_SYSTEM_CACERTS_PATH).toFile().exists();
      if (systemCaCertExists) {
        String truststorePath;
        if (Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists()) {
          truststorePath = REDHAT_SYSTEM_CACERTS_PATH;
        } else {
          truststorePath = UBUNTU_SYSTEM_CACERTS_PATH;
        }

        // Dynamically detect the truststore type based on binary format analysis
        System.setProperty(JAVAX_NET_SSL_TRUST_STORE, truststorePath);
        // The type is read from the file rather than assumed, because the same path may hold
        // either JKS or PKCS12.
        String keystoreType = detectKeystoreType(truststorePath);
        System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, keystoreType);
        System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, DEFAULT_KEYSTORE_PASSWORD);
      } else {
        // No property is set, so the JVM keeps its bundled cacerts. Returning here also skips the
        // summary log below.
        LOGGER.info("Using default JRE cacerts truststore");
        return;
      }
    }
    LOGGER.info("Setting {} trust store path to {}", System.getProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE), System.getProperty(JAVAX_NET_SSL_TRUST_STORE));
  }

  /**
   * Detects keystore format by analyzing binary file headers. Uses magic bytes to identify JKS and
   * PKCS12 formats.
   *
   * @param keystorePath Path to the keystore file
   * @return "JKS" or "PKCS12" based on binary format analysis, null if unable to detect
   */
  static String detectBinaryFormat(final String keystorePath) {
    if (keystorePath == null || keystorePath.isEmpty()) {
      LOGGER.debug("Invalid keystore path for binary format detection: {}", keystorePath);
      return null;
    }

    // A single read may fill fewer than 8 bytes. Only the first 4 are needed for either check.
    try (FileInputStream fis = new FileInputStream(keystorePath)) {
      final byte[] header = new byte[8];
      final int bytesRead = fis.read(header);

      // An empty file makes read return -1, which also lands here.
      if (bytesRead < 4) {
        LOGGER.debug("Keystore file too small for format detection: {} bytes", bytesRead);
        return null;
      }

      // JKS magic bytes: 0xFE 0xED 0xFE 0xED
      if ((header[0] & 0xFF) == JKS_MAGIC_BYTE_0 &&
          (header[1] & 0xFF) == JKS_MAGIC_BYTE_1 &&
          (header[2] & 0xFF) == JKS_MAGIC_BYTE_2 &&
          (header[3] & 0xFF) == JKS_MAGIC_BYTE_3) {
        return KEYSTORE_TYPE_JKS;
      }

      // PKCS12 magic bytes: 0x30 (ASN.1 SEQUENCE tag)
      if ((header[0] & 0xFF) == PKCS12_MAGIC_BYTE_0) {
        // Only the first byte is checked, so any file starting with 0x30 is reported as PKCS12.
        // detectKeystoreType returns this without a loading test.
        return KEYSTORE_TYPE_PKCS12;
      }

      LOGGER.debug("Unknown binary format for keystore: {}", keystorePath);
      return null;

    } catch (IOException e) {
      // Missing or unreadable files return null, so callers move on to their next check instead of
      // failing.
      LOGGER.debug("Error reading keystore file for binary format detection: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Detects keystore type using binary analysis and Java APIs (enhanced). This method provides
   * robust keystore type detection through: - Binary format analysis by inspecting file headers
   * (magic bytes) - Java KeyStore API validation by attempting to load with different types
   *
   *
   * @param truststorePath Path to the truststore file
   * @return "PKCS12" or "JKS" based on detection results
   */
  static String detectKeystoreType(final String truststorePath) {
    // Null or empty input falls back to JKS instead of throwing.
    if (truststorePath == null || truststorePath.isEmpty()) {
      LOGGER.debug("Null or empty truststore path provided, defaulting to JKS");
      return KEYSTORE_TYPE_JKS;
    }

    // Method 1: Binary format detection
    final String binaryFormat = detectBinaryFormat(truststorePath);
    // A binary match is returned without loading the store. Past this point the header check found
    // nothing, so the loading tests below go straight to the password attempts.
    if (binaryFormat != null) {
      LOGGER.debug("Detected {} keystore format via binary analysis for: {}",
          binaryFormat, truststorePath);
      return binaryFormat;
    }

    // Method 2: Try to determine keystore type by attempting to load it with different types
    // PKCS12 is tried first
    if (canLoadKeystoreWithType(truststorePath, KEYSTORE_TYPE_PKCS12)) {
      LOGGER.debug("Confirmed PKCS12 keystore format via loading test for: {}", truststorePath);
      return KEYSTORE_TYPE_PKCS12;
    }

    // Method 3: Try JKS type
    if (canLoadKeystoreWithType(truststorePath, KEYSTORE_TYPE_JKS)) {
      LOGGER.debug("Confirmed JKS keystore format via loading test for: {}", truststorePath);
      return KEYSTORE_TYPE_JKS;
    }

    // Fallback: default to JKS
    LOGGER.debug("Could not determine keystore format for: {}, defaulting to JKS", truststorePath);
    // JKS is also returned when neither type loads, so the caller always gets a type.
    return KEYSTORE_TYPE_JKS;
  }

  /**
   * Checks if a keystore can be loaded with the given type. Tries multiple password attempts to
   * handle different keystore states.
   *
   * @param keystorePath Path to keystore file
   * @param keystoreType Type to test ("JKS" or "PKCS12")
   * @return true if keystore can be loaded with the specified type
   */
  static boolean canLoadKeystoreWithType(final String keystorePath, final String keystoreType) {
    // Invalid arguments return false rather than throwing.
    if (keystorePath == null || keystorePath.isEmpty() || keystoreType == null || keystoreType.isEmpty()) {
      LOGGER.debug("Invalid parameters: keystorePath={}, keystoreType={}", keystorePath, keystoreType);
      return false;
    }

    // First check binary format to avoid unnecessary attempts
    final String detectedFormat = detectBinaryFormat(keystorePath);
    // A header that matches the other format rules this type out without loading. An undetected
    // format still goes on to the password attempts.
    if (detectedFormat != null && !keystoreType.equals(detectedFormat)) {
      LOGGER.trace("Binary format mismatch: {} is {} format, not {}", keystorePath, detectedFormat, keystoreType);
      return false;
    }

    // Try passwords for keystore loading
    for (String password : PASSWORDS_TO_TRY) {
      // Passwords are tried in order: the default, then "", then null. KeyStore.load accepts a
      // null password, which can let a store load without its integrity check.
      if (tryLoadKeystoreWithPassword(keystorePath, keystoreType, password)) {
        return true;
      }
    }

    LOGGER.trace("Failed to load keystore {} with type {} using all password attempts", keystorePath, keystoreType);
    return false;
  }

  /**
   * Helper method to try loading keystore with specific type and password.
   */
  private static boolean tryLoadKeystoreWithPassword(String keystorePath, String keystoreType, String password) {
    // Each attempt opens a fresh stream, because a failed load may have consumed part of the
    // previous one.
    try (FileInputStream fis = new FileInputStream(keystorePath)) {
      KeyStore keyStore = KeyStore.getInstance(keystoreType);
      // Null stays null rather than becoming an empty char array, because KeyStore.load treats the
      // two differently.
      char[] passwordChars = (password != null) ? password.toCharArray() : null;
      keyStore.load(fis, passwordChars);
      // The log records only whether a password was given, never the password itself.
      LOGGER.trace("Successfully loaded keystore {} with type {} using password: {}",
          keystorePath, keystoreType, (password != null) ? "[REDACTED]" : "null");
      return true;
    } catch (Exception e) {
      // Loading failed with this password, continue trying
      LOGGER.trace("Failed to load keystore {} with type {} using password {}: {}",
          keystorePath, keystoreType, (password != null) ? "[REDACTED]" : "null", e.getMessage());
      // Any failure, such as an unknown type or a wrong password, returns false so the caller
      // tries the next password.
      return false;
    }
  }
}

/*
 * Checks the Secret and Secrets value types: a secret keeps its text or binary kind and its data,
 * and a bag built from name/value pairs or from a map reads back as strings. Each test builds
 * fresh objects, so the tests share no state and can run in any order.
 */
package com.elverel.credentials.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.credentials.interfaces.exceptions.CredentialsServiceException;
import com.elverel.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecretsTest {

    @Test
    void textAndBinarySecretsKeepTheirKindAndData() {
        byte[] raw = {1, 2, 3};
        Secret binary = Secret.newSecret(raw);
        // Changing the caller's array after construction must not reach the secret, so the binary
        // factory has to copy its input.
        raw[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, binary.getBytes());
        assertTrue(binary.isBinary());
        // Reading a binary secret as text fails with the incorrect format code rather than
        // decoding the bytes.
        CredentialsServiceException e = assertThrows(CredentialsServiceException.class, binary::getString);
        assertEquals(CredentialsServiceErrorCode.SECRET_DATA_INCORRECT_FORMAT, e.getErrorCode());

        Secret text = Secret.newSecret("pässword");
        assertTrue(text.isString());
        assertEquals("pässword", text.getString());
        assertEquals("********", text.toString());
        // A null string reads back as an empty string, not as null.
        assertEquals("", Secret.newSecret((String) null).getString());

        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        assertEquals(Secret.newSecret("abc"), Secret.newSecret("abc"));
        assertEquals(Secret.newSecret("abc").hashCode(), Secret.newSecret("abc").hashCode());
        // Equality covers the kind as well as the data: the same three bytes held as text and as
        // binary are not equal.
        assertNotEquals(Secret.newSecret("abc"), Secret.newSecret(abc));
    }

    @Test
    void bagsFromPairsAndMapsReadBackAsStrings() {
        // Arguments alternate name and value; the second "user" replaces the first, so the bag
        // holds two secrets and "user" reads "alice".
        Secrets pairs = Secrets.of("user", "bob", "password", "pw", "user", "alice");
        assertEquals(2, pairs.size());
        assertTrue(pairs.contains("password"));
        assertEquals("alice", pairs.get("user").getString());
        assertNull(pairs.get("missing"));
        assertEquals(Map.of("user", "alice", "password", "pw"), pairs.asStringMap());
        assertEquals(pairs, Secrets.of(Map.of("user", "alice", "password", "pw")));
        assertEquals(0, Secrets.of((Map<String, String>) null).size());

        assertThrows(IllegalArgumentException.class, () -> Secrets.of("odd", "count", "name"));
        // A null value is refused, just as an odd argument count is.
        assertThrows(IllegalArgumentException.class, () -> Secrets.of("name", null, "b", "c"));
        assertNotEquals(Secrets.of("k", "abc"), Secrets.of("k", Secret.newSecret("abc".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void asStringMapRefusesABinarySecret() {
        // One binary entry is enough to make the whole string view fail.
        Secrets bag = Secrets.of("key", Secret.newSecret(new byte[] {0x7f}));
        CredentialsServiceException e = assertThrows(CredentialsServiceException.class, bag::asStringMap);
        assertEquals(CredentialsServiceErrorCode.SECRET_DATA_INCORRECT_FORMAT, e.getErrorCode());
    }
}

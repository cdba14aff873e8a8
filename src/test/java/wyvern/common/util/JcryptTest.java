package wyvern.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The login crypt takes the salt first, as Client.connect calls it. */
class JcryptTest {
    @Test
    void cryptsWithSaltFirst() {
        assertEquals("Wyt56fGGQ1AIo", jcrypt.crypt("Wy", "secret"));
    }
}

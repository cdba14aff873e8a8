/*
 * Drives GetCredentials with no parent window. createMainPanel builds the fields, and isOk is then
 * checked as the contact and id code are set, left blank, padded with spaces and cleared.
 */
package com.valbeza.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The credentials form accepts only when both the contact and the id code are filled in. */
class GetCredentialsTest {

    @Test
    void bothFieldsAreRequired() {
        GetCredentials credentials = new GetCredentials(null);
        credentials.createMainPanel();
        assertFalse(credentials.isOk());

        credentials.setPrimaryContact("user@example.com");
        assertFalse(credentials.isOk(), "no id code");
        credentials.setIdCode("   ");
        assertFalse(credentials.isOk(), "a blank id code is empty");

        // The id code is trimmed, so " 1234 " is accepted and read back as 1234; a contact set to
        // the empty string makes the form fail again.
        credentials.setIdCode(" 1234 ");
        assertTrue(credentials.isOk());
        assertEquals("1234", credentials.getIdCode());

        credentials.setPrimaryContact("");
        assertFalse(credentials.isOk(), "no contact");
    }
}

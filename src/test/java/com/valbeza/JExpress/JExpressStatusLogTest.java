package com.valbeza.JExpress;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The install status log, which starts disabled. */
class JExpressStatusLogTest {
    @Test
    void aDisabledStatusLogHasNoMailThread() {
        assertNull(new JExpressStatusLog("support@example.com").getThread());
    }
}

/*
 * Runs SimplePubSub's main in a separate JVM and checks its printed output: exit code 0, delivery
 * to a subscriber through a prefix subject, exactly one delivery for a duplicated subscription,
 * and none for a subject with no subscriber.
 */
package wyvern.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import wyvern.JavaMain;

/** SimplePubSub's self test delivers by subject and its prefixes, once per subscriber, and ends. */
class SimplePubSubTest {
    @Test
    void mainDeliversOncePerSubscriberAndEnds() throws Exception {
        JavaMain run = JavaMain.run(new File("."), "wyvern.client.util.SimplePubSub");
        assertEquals(0, run.exit, run.output);
        String out = run.output;
        assertTrue(out.contains("subscriber 3 received: wyvern.player.init\n"), "prefix subject: " + out);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: one match gives two pieces, hence 1.
        assertEquals(1, out.split("subscriber 5 received: wiz.brenna.auto-lq.start", -1).length - 1,
                "a duplicate subscription is delivered once");
        // The trailing newline keeps this from matching longer subjects such as
        // wyvern.player.init.
        assertFalse(out.contains("received: wyvern.player\n"), "no subscriber on wyvern.player");
    }
}

/*
 * Checks connecting the nsimap store: with a user and password, without arguments, with a wrong or
 * missing setting, and in the host forms that the store and the transport refuse. It also checks
 * that a used Session can still be garbage-collected.
 */
package oracle.cloud.notification.javamail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

import org.junit.Test;

public class StoreConnectTest extends StandInTestBase {

    @Test
    public void connectWithCredentialsWorksUnderTheAccountAndWithoutUnderV1() throws Exception {
        Session session = session();
        send(session, "alice@example.com", "Hi");

        Store alice = store(session, "alice@example.com");
        assertTrue(alice.isConnected());
        assertEquals(1, alice.getFolder("INBOX").getMessageCount());

        Store tokenOnly = session.getStore("nsimap");
        tokenOnly.connect();
        assertTrue(tokenOnly.isConnected());
        // Without credentials the store reaches a separate mailbox: it counts 0, though one
        // message was sent to the user above.
        assertEquals(0, tokenOnly.getFolder("INBOX").getMessageCount());
    }

    @Test
    public void aSessionNoLongerUsedIsNotHeldThroughItsHttpClient() throws Exception {
        Session session = session();
        // The store connects and reads the inbox count before the session is dropped, so the check
        // covers a session that has talked to the server.
        store(session, "alice@example.com").getFolder("INBOX").getMessageCount();
        WeakReference<Session> released = new WeakReference<Session>(session);
        session = null;
        // Up to 50 collection requests, 20 ms apart, about a second in all; the weak reference
        // clears only once nothing still reachable holds the session.
        for (int i = 0; i < 50 && released.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(released.get());
    }

    @Test
    public void wrongTokenOrMissingSettingsFail() throws Exception {
        // Each variant changes one setting of the working props: a wrong token, no service URL, or
        // no token.
        Properties wrongToken = props();
        wrongToken.put(NotificationServiceRestClient.PROP_OCNS_TOKEN, "wrong");
        Properties noUri = props();
        noUri.remove(NotificationServiceRestClient.PROP_OCNS_TOKEN_URL);
        Properties noToken = props();
        noToken.remove(NotificationServiceRestClient.PROP_OCNS_TOKEN);

        for (Properties props : Arrays.asList(wrongToken, noUri, noToken)) {
            Store store = Session.getInstance(props).getStore("nsimap");
            assertThrows(MessagingException.class, () -> store.connect("alice@example.com", "secret"));
            assertThrows(MessagingException.class, () -> store.connect());
            // A failed connect leaves the store disconnected, and getFolder on it throws as well.
            assertFalse(store.isConnected());
            assertThrows(MessagingException.class, () -> store.getFolder("INBOX"));
        }
    }

    @Test
    public void hostAndPortFormsAreUnsupported() throws Exception {
        Store store = session().getStore("nsimap");
        Transport transport = session().getTransport("nssmtp");
        // Only the user-and-password and no-argument forms work; any form naming a host, with or
        // without a port, throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> store.connect("localhost", "u", "p"));
        assertThrows(UnsupportedOperationException.class, () -> store.connect("localhost", 80, "u", "p"));
        assertThrows(UnsupportedOperationException.class, () -> transport.connect("localhost", "u", "p"));
        assertThrows(UnsupportedOperationException.class, () -> transport.connect("localhost", 80, "u", "p"));
    }
}

/*
 * Builds a session with a token URL and a token but starts no server and connects nothing; it
 * checks only which classes the session gives for nsimap and nssmtp.
 */
package oracle.cloud.notification.javamail;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.mail.Session;

import org.junit.Test;

/**
 * JavaMail finds the store and the transport by the protocol names of META-INF/javamail.providers.
 */
public class ProviderTest {

    @Test
    public void sessionHandsOutStoreAndTransportByProtocolName() throws Exception {
        Properties props = new Properties();
        props.put(NotificationServiceRestClient.PROP_OCNS_TOKEN_URL, "http://localhost:1");
        props.put(NotificationServiceRestClient.PROP_OCNS_TOKEN, "token");
        Session session = Session.getInstance(props);

        assertTrue(session.getStore("nsimap") instanceof HttpRestStore);
        assertTrue(session.getTransport("nssmtp") instanceof HttpRestTransport);
    }
}

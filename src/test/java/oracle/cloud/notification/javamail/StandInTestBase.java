/*
 * Gives each test a fresh NotificationServiceStub server on a free loopback port, started before
 * the test and stopped after it, so no mailbox carries over. The helpers build sessions aimed at
 * that port, send through nssmtp as one fixed sender and connect nsimap as a given user.
 */
package oracle.cloud.notification.javamail;

import com.sun.net.httpserver.HttpServer;

import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import notificationservice.NotificationServiceStub;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the notification service stand-in on a free port, two messages to a page, and makes
 * Sessions that point at it as a user's program would.
 */
public abstract class StandInTestBase {

    protected static final String TOKEN = "test-token";
    /**
     * One fixed sent date for every message, so tests can compare getSentDate directly.
     */
    protected static final Date SENT = new Date(1700000000000L);
    protected HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system choose; 2 is the most messages on a page, so three messages
        // already need two pages.
        server = NotificationServiceStub.start(0, TOKEN, 2);
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    protected Properties props() {
        Properties props = new Properties();
        props.put(NotificationServiceRestClient.PROP_OCNS_TOKEN_URL, "http://localhost:" + server.getAddress().getPort());
        props.put(NotificationServiceRestClient.PROP_OCNS_TOKEN, TOKEN);
        props.put(NotificationServiceRestClient.PROP_HTTP_RETRYSCHEME, "5");
        props.put(NotificationServiceRestClient.PROP_HTTP_RETRYMAXTIME, "20");
        return props;
    }

    protected Session session() {
        return Session.getInstance(props());
    }

    /**
     * Builds without sending; the body 'Text of ' plus the subject lets tests check the full
     * content.
     */
    protected MimeMessage message(Session session, String to, String subject) throws Exception {
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress("sender@example.com"));
        msg.setRecipients(Message.RecipientType.TO, to);
        msg.setSubject(subject);
        msg.setSentDate(SENT);
        msg.setText("Text of " + subject);
        return msg;
    }

    /**
     * Sends through the transport, connected as sender@example.com.
     */
    protected MimeMessage send(Session session, String to, String subject) throws Exception {
        Transport transport = session.getTransport("nssmtp");
        transport.connect("sender@example.com", "secret");
        MimeMessage msg = message(session, to, subject);
        // No recipient list: the transport uses the message's own To header, which is how each
        // test's recipient gets the message.
        transport.sendMessage(msg, null);
        return msg;
    }

    protected Store store(Session session, String user) throws Exception {
        Store store = session.getStore("nsimap");
        store.connect(user, "secret");
        return store;
    }

    /**
     * Each call gets a new Folder object, so two calls give two independent open INBOX folders.
     */
    protected Folder openInbox(Store store) throws Exception {
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        return inbox;
    }
}

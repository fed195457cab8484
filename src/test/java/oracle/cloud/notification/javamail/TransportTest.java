/*
 * Checks sending through nssmtp: who receives a message, the Return-Path from PROP_MAIL_FROM, and
 * the static Transport.send route. It also checks that sending is refused on an unconnected
 * transport, for bad addresses and for a message with no recipients.
 */
package oracle.cloud.notification.javamail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.NewsAddress;

import org.junit.Test;

public class TransportTest extends StandInTestBase {

    @Test
    public void sendDeliversToEachRecipient() throws Exception {
        Properties props = props();
        props.put(NotificationServiceRestClient.PROP_MAIL_FROM, "bounces@example.com");
        // Transport.send picks its transport by address type, and this JavaMail property maps
        // Internet addresses to nssmtp, so the static call below uses this library.
        props.put("mail.transport.protocol.rfc822", "nssmtp");
        Session session = Session.getInstance(props);
        Transport transport = session.getTransport("nssmtp");
        transport.connect("sender@example.com", "secret");
        MimeMessage msg = message(session, "alice@example.com", "Hello");
        msg.setRecipients(Message.RecipientType.CC, "carol@example.com");

        transport.sendMessage(msg, InternetAddress.parse("alice@example.com, dave@example.com"));
        // After sending, the message's own To list holds two addresses, so the list passed to
        // sendMessage ends up in the To header; the Cc recipient, not in that list, is still
        // reached.
        assertEquals(2, msg.getRecipients(Message.RecipientType.TO).length);
        for (String user : new String[] {"alice@example.com", "carol@example.com", "dave@example.com"}) {
            Message received = openInbox(store(session, user)).getMessage(1);
            assertEquals("Hello", received.getSubject());
            // Return-Path carries the PROP_MAIL_FROM address in angle brackets.
            assertArrayEquals(new String[] {"<bounces@example.com>"}, received.getHeader("Return-Path"));
        }

        Transport.send(message(session, "erin@example.com", "Static"));
        assertEquals("Static", openInbox(store(session, "erin@example.com")).getMessage(1).getSubject());
    }

    @Test
    public void sendRefusesBadAddressesAndUnconnectedUse() throws Exception {
        Session session = session();
        Transport transport = session.getTransport("nssmtp");
        MimeMessage msg = message(session, "alice@example.com", "Refused");
        // Not yet connected, so sendMessage fails.
        assertThrows(MessagingException.class, () -> transport.sendMessage(msg, null));

        transport.connect("sender@example.com", "secret");
        // A null entry and a NewsAddress both give SendFailedException, the subclass for rejected
        // recipients.
        assertThrows(SendFailedException.class, () -> transport.sendMessage(msg, new Address[] {null}));
        assertThrows(SendFailedException.class, () -> transport.sendMessage(msg, new Address[] {new NewsAddress("comp.mail")}));
        MimeMessage noRecipient = new MimeMessage(session);
        noRecipient.setText("nobody");
        assertThrows(MessagingException.class, () -> transport.sendMessage(noRecipient, null));
    }
}

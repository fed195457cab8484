/*
 * Checks messages read through an open INBOX: the envelope of every message across pages, the body
 * and headers taken from the full source, edits that stay in the local copy, and flags with the
 * flag cache off and on.
 */
package oracle.cloud.notification.javamail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MessageTest extends StandInTestBase {

    /**
     * The four flags messages accept; ANSWERED, tried at the end of the flags test, is refused.
     */
    private static final Flags.Flag[] SUPPORTED = {Flags.Flag.SEEN, Flags.Flag.FLAGGED, Flags.Flag.DRAFT, Flags.Flag.DELETED};

    @Test
    public void openReadsEveryEnvelopeInOrderAcrossPages() throws Exception {
        Session session = session();
        List<MimeMessage> sent = new ArrayList<MimeMessage>();
        for (int i = 1; i <= 3; i++) {
            sent.add(send(session, "alice@example.com", "Subject " + i));
        }
        Folder inbox = store(session, "alice@example.com").getFolder("INBOX");
        // The folder is not open yet, so getMessage throws MessagingException.
        assertThrows(MessagingException.class, () -> inbox.getMessage(1));

        // The server puts two messages on a page, so three messages span two pages; the loop
        // checks they come back numbered and in sending order across that boundary.
        inbox.open(Folder.READ_WRITE);
        assertEquals(3, inbox.getMessageCount());
        for (int i = 1; i <= 3; i++) {
            MimeMessage m = (MimeMessage) inbox.getMessage(i);
            assertEquals(i, m.getMessageNumber());
            assertEquals("Subject " + i, m.getSubject());
            assertEquals(new InternetAddress("sender@example.com"), m.getFrom()[0]);
            assertEquals(SENT, m.getSentDate());
            assertEquals(sent.get(i - 1).getMessageID(), m.getMessageID());
            assertArrayEquals(new String[] {m.getMessageID()}, m.getHeader("Message-ID"));
        }
        assertThrows(MessagingException.class, () -> inbox.open(Folder.READ_ONLY));
    }

    @Test
    public void wholeMessageComesFromTheSourceAndSettersChangeOnlyTheCopy() throws Exception {
        Session session = session();
        send(session, "alice@example.com", "Full");
        Store store = store(session, "alice@example.com");
        MimeMessage m = (MimeMessage) openInbox(store).getMessage(1);

        // Body text is not among the envelope fields, so 'Text of Full', the bytes from writeTo
        // and the reply addressed to the sender all come from the full source.
        assertEquals("Text of Full", m.getContent());
        assertArrayEquals(new String[] {"Full"}, m.getHeader("Subject"));
        assertEquals(new InternetAddress("alice@example.com"), m.getRecipients(Message.RecipientType.TO)[0]);
        assertEquals(new InternetAddress("sender@example.com"), m.reply(false).getRecipients(Message.RecipientType.TO)[0]);
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        m.writeTo(source);
        assertTrue(source.toString("UTF-8").contains("Text of Full"));

        // saveChanges passes while the copy is unchanged. After setSubject, only this copy shows
        // the new subject, a freshly opened inbox still reads Full, and saveChanges then throws
        // MessagingException.
        m.saveChanges();
        m.setSubject("Changed");
        assertArrayEquals(new String[] {"Changed"}, m.getHeader("Subject"));
        assertArrayEquals(new String[] {"Full"}, openInbox(store).getMessage(1).getHeader("Subject"));
        assertThrows(MessagingException.class, () -> m.saveChanges());
    }

    @Test
    public void flagsReachTheServiceAndAreReadBackFromIt() throws Exception {
        Properties props = props();
        // Turning the flag cache off makes each isSet and getFlags ask the service, so other, a
        // second Message object for the same message, sees each flag set through m.
        props.put(NotificationServiceRestClient.PROP_CACHE_FLAGS, "false");
        Session session = Session.getInstance(props);
        send(session, "alice@example.com", "Flags");
        Store store = store(session, "alice@example.com");
        Message m = openInbox(store).getMessage(1);
        // openInbox makes a new Folder each call; reopening one Folder would throw, as the first
        // test shows.
        Message other = openInbox(store).getMessage(1);

        Flags all = new Flags();
        for (Flags.Flag flag : SUPPORTED) {
            assertFalse(other.isSet(flag));
            m.setFlag(flag, true);
            assertTrue(other.isSet(flag));
            all.add(flag);
        }
        assertEquals(all, other.getFlags());
        m.setFlag(Flags.Flag.SEEN, false);
        assertFalse(other.getFlags().contains(Flags.Flag.SEEN));

        // ANSWERED is not among the four: setting it and asking for it both throw.
        assertThrows(UnsupportedOperationException.class, () -> m.setFlag(Flags.Flag.ANSWERED, true));
        assertThrows(UnsupportedOperationException.class, () -> m.isSet(Flags.Flag.ANSWERED));
    }

    @Test
    public void withFlagCachingIsSetAnswersFromTheMessageHeld() throws Exception {
        Session session = session();
        send(session, "alice@example.com", "Held");
        Store store = store(session, "alice@example.com");
        Message held = openInbox(store).getMessage(1);

        openInbox(store).getMessage(1).setFlag(Flags.Flag.SEEN, true);
        // With the default cache, held keeps the SEEN value it was read with, false, though
        // another object set it on the service; a flag that held sets itself shows at once.
        assertFalse(held.isSet(Flags.Flag.SEEN));
        held.setFlag(Flags.Flag.FLAGGED, true);
        assertTrue(held.isSet(Flags.Flag.FLAGGED));
    }

}

/*
 * Checks expunge and copyMessages on an open INBOX against a local NotificationServiceStub server.
 * Expunge, whether called directly or by closing, must remove just the messages flagged deleted
 * and renumber the rest from 1. A copy must go on past a message it cannot copy and name that
 * message in a PartialFailureMessagingException.
 */
package oracle.cloud.notification.javamail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.Collections;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import oracle.cloud.notification.javamail.exception.PartialFailureMessagingException;

import org.junit.Test;

public class ExpungeCopyTest extends StandInTestBase {

    @Test
    public void expungeRemovesDeletedMessagesAndNumbersTheRestAgain() throws Exception {
        Session session = session();
        for (int i = 1; i <= 3; i++) {
            send(session, "alice@example.com", "E" + i);
        }
        Store store = store(session, "alice@example.com");
        Folder inbox = openInbox(store);
        Message second = inbox.getMessage(2);
        second.setFlag(Flags.Flag.DELETED, true);

        // With E1, E2 and E3 in the inbox, removing number 2 leaves E3 as number 2; a fresh INBOX
        // folder from the store also counts 2, so the removal reached the server and not only this
        // open folder.
        assertArrayEquals(new Message[] {second}, inbox.expunge());
        assertTrue(second.isExpunged());
        assertEquals(2, inbox.getMessageCount());
        assertEquals("E3", inbox.getMessage(2).getSubject());
        assertEquals(2, inbox.getMessage(2).getMessageNumber());
        assertEquals(2, store.getFolder("INBOX").getMessageCount());

        inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        // close(true) expunges as well: E1, flagged just above, is removed, leaving only E3.
        inbox.close(true);
        assertFalse(inbox.isOpen());
        assertEquals(1, inbox.getMessageCount());
    }

    @Test
    public void copyCopiesTheOthersAndReportsAForeignMessage() throws Exception {
        Session session = session();
        send(session, "alice@example.com", "C1");
        send(session, "alice@example.com", "C2");
        Store store = store(session, "alice@example.com");
        Folder inbox = openInbox(store);
        Folder archive = store.getFolder("Archive");
        archive.create(Folder.HOLDS_MESSAGES);
        Message foreign = new MimeMessage(session);

        try {
            // The foreign message was built locally and belongs to no folder; placed between the
            // two inbox messages, it shows the copy goes on after a failure, which the archive
            // count of 2 with C2 second confirms.
            inbox.copyMessages(new Message[] {inbox.getMessage(1), foreign, inbox.getMessage(2)}, archive);
            fail("a foreign message must fail");
        } catch (PartialFailureMessagingException e) {
            assertEquals(Collections.singleton(foreign), e.getFailures().keySet());
        }
        archive.open(Folder.READ_ONLY);
        assertEquals(2, archive.getMessageCount());
        assertEquals("C2", archive.getMessage(2).getSubject());

        // The empty braces make an anonymous subclass because the IMAPFolder constructor is
        // protected; a folder from the standard imap store is not a valid copy target here.
        Folder otherKind = new IMAPFolder("Other", '/', (IMAPStore) session.getStore("imap"), false) { };
        assertThrows(MessagingException.class, () -> inbox.copyMessages(inbox.getMessages(), otherKind));
    }
}

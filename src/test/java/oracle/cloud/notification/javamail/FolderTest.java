/*
 * Checks how the store names, finds, lists and creates folders, with '/' between levels in a full
 * name.
 */
package oracle.cloud.notification.javamail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Test;

public class FolderTest extends StandInTestBase {

    @Test
    public void folderLookups() throws Exception {
        Session session = session();
        send(session, "alice@example.com", "One");
        Store store = store(session, "alice@example.com");

        // The default folder here is INBOX itself, and it already holds the message sent above.
        Folder inbox = store.getDefaultFolder();
        assertEquals("INBOX", inbox.getFullName());
        assertTrue(inbox.exists());
        assertEquals(1, inbox.getMessageCount());
        assertFalse(store.getFolder("Missing").exists());
        // A leading '/' is dropped, and a child's full name joins the parent's with '/', even for
        // a parent not yet created.
        assertEquals("INBOX", store.getFolder("/INBOX").getFullName());
        assertEquals("A/B/C", store.getFolder("A/B").getFolder("C").getFullName());
        // Asked of INBOX, getFolder still gives a top-level name, not one under INBOX.
        assertEquals("Archive", inbox.getFolder("Archive").getFullName());

        store.getFolder("A/B").create(Folder.HOLDS_MESSAGES);
        store.getFolder("A/My Folder").create(Folder.HOLDS_MESSAGES);
        // '%' lists only the direct children, both made just above, with the space kept in the
        // name; '*' for all levels below is refused.
        Folder[] children = store.getFolder("A").list("%");
        String[] names = {children[0].getFullName(), children[1].getFullName()};
        Arrays.sort(names);
        assertArrayEquals(new String[] {"A/B", "A/My Folder"}, names);
        assertThrows(MessagingException.class, () -> store.getFolder("A").list("*"));

        assertEquals("A", store.getFolder("A/My Folder").getParent().getFullName());
        // A top-level folder has no parent: getParent is null rather than the default folder.
        assertNull(store.getFolder("A").getParent());
    }

    @Test
    public void createMakesEachMissingLevelAndLeavesExistingOnes() throws Exception {
        Store store = store(session(), "alice@example.com");
        assertTrue(store.getFolder("A/B").create(Folder.HOLDS_MESSAGES));
        assertTrue(store.getFolder("A").exists());
        assertTrue(store.getFolder("A/B").exists());

        // A already exists, yet creating A/C still returns true, and A ends with two children.
        assertTrue(store.getFolder("A/C").create(Folder.HOLDS_MESSAGES));
        assertTrue(store.getFolder("A/C").exists());
        assertEquals(2, store.getFolder("A").list("%").length);
    }
}

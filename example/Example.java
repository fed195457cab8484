/*
 * Sends two numbered plain-text messages from one account to another through the nssmtp transport,
 * then connects the nsimap store as the receiving account and works on its INBOX. It prints every
 * message, marks the first seen and copies it into a newly created Archive folder, then flags the
 * second deleted and expunges it by closing the inbox. Last, it prints both folders' counts. The
 * transport is closed before the store is connected, and the store stays open until the counts are
 * read.
 */
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The library's example: sends two messages through the transport, reads them through the store,
 * then marks, copies and expunges. Arguments: the service URL and the token.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("oracle.cloud.notification.endPointUri", args[0]);
        props.put("oracle.cloud.notification.token", args[1]);
        Session session = Session.getInstance(props);

        Transport transport = session.getTransport("nssmtp");
        transport.connect("bob@example.com", "bob-password");
        for (int i = 1; i <= 2; i++) {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress("bob@example.com", "Bob"));
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress("alice@example.com"));
            msg.setSubject("Hello " + i);
            msg.setText("This is message " + i + ".");
            transport.sendMessage(msg, msg.getAllRecipients());
        }
        transport.close();

        Store store = session.getStore("nsimap");
        store.connect("alice@example.com", "alice-password");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        Message[] messages = inbox.getMessages();
        for (Message m : messages) {
            System.out.println(m.getMessageNumber() + ": " + m.getSubject() + " from " + m.getFrom()[0]
                + ": " + m.getContent());
        }

        // Indexing 0 and 1 needs at least two messages in the inbox; with fewer, this throws
        // ArrayIndexOutOfBoundsException.
        messages[0].setFlag(Flags.Flag.SEEN, true);
        Folder archive = store.getFolder("Archive");
        archive.create(Folder.HOLDS_MESSAGES);
        inbox.copyMessages(new Message[] {messages[0]}, archive);
        messages[1].setFlag(Flags.Flag.DELETED, true);
        // close(true) expunges, so on a first run against an empty mailbox the counts printed
        // below are 1 and 1.
        inbox.close(true);

        System.out.println("INBOX: " + inbox.getMessageCount() + " message(s), Archive: "
            + archive.getMessageCount() + " message(s)");
        store.close();
    }
}

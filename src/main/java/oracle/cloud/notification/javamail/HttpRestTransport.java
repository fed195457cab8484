/*
 * A JavaMail Transport that sends mail through the Notification Service REST client rather than
 * SMTP. connect with a user name and password asks a client built for "smtp" for the email account
 * and marks the transport connected. sendMessage then passes the message and addresses to a client
 * obtained with that account alone, without credentials.
 */
package oracle.cloud.notification.javamail;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

public class HttpRestTransport extends Transport {

    /**
     * Guards sendMessage; set only after client.connect returns an account.
     */
    protected boolean isConnected = false;
    /**
     * Set from the constructor arguments; session is handed to each REST client this class
     * creates.
     */
    protected Session session;
    protected URLName urlName;
    protected EmailAccount account;

    public HttpRestTransport(Session session, URLName urlName) {
        super(session, urlName);
        this.session = session;
        this.urlName = urlName;
    }

    @Override
    public void sendMessage(Message message, Address[] addresses) throws SendFailedException, MessagingException {
        if (isConnected) {
            NotificationServiceRestClient client = NotificationServiceRestClient.getInstance(session, "smtp", account);
            try {
                client.send(message, addresses);
            } catch (MessagingException me) {
                throw me;
            } catch (Exception e) {
                throw new MessagingException("Error sending message", e);
            }
        } else {
            throw new MessagingException("not connected");
        }
    }

    @Override
    public synchronized void connect(String host, int port, String user, String password) throws MessagingException {
        throw new UnsupportedOperationException("Host and port specification currently not supported.");
    }

    @Override
    public void connect() throws MessagingException {
        connect(null, null);
    }

    @Override
    public void connect(String host, String user, String password) throws MessagingException {
        // Always ends in UnsupportedOperationException through the four-argument form.
        connect(host, -1, user, password);
    }

    @Override
    public void connect(String user, String password) throws MessagingException {
        NotificationServiceRestClient client = NotificationServiceRestClient.getInstance(session, "smtp", null, user, password);
        try {
            account = client.connect();
            isConnected = true;
        } catch (Exception e) {
            isConnected = false;
            throw new MessagingException("Cannot access Notification Service" , e);
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Clears the local flag first, then runs the base Service close.
     */
    @Override
    public synchronized void close() throws MessagingException {
        isConnected = false;
        super.close();
    }
}

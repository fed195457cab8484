/*
 * A JavaMail Store that reaches the Notification Service through its REST client rather than a
 * mail protocol. Only connect with a user name and password works: it asks a client built for
 * "imap" for the email account and keeps that account with the credentials. getFolder and
 * getDefaultFolder need a prior successful connect and pass the account and credentials to each
 * NotificationServiceFolder they create, while the forms taking a host, port or URLName throw
 * UnsupportedOperationException.
 */
package oracle.cloud.notification.javamail;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * <P>
 * This class implements a subset of functions of the javax.mail.Store API (the Store class).
 * </P>
 */
public class HttpRestStore extends Store {

    /**
     * Set only after client.connect returns an account; cleared by close or by a failed connect.
     */
    private boolean isConnected = false;
    /**
     * Kept from the last successful connect and passed to every folder created afterwards.
     */
    private String user;
    private String password;
    private EmailAccount account;

    public HttpRestStore(Session session, URLName urlname) {
        super(session, urlname);
    }

    @Override
    public void connect() throws MessagingException {
        // Null credentials are handed unchanged to the two-argument connect and on to the REST
        // client.
        connect(null, null);
    }

    @Override
    public synchronized void connect(String host, int port, String user, String password) throws MessagingException {
        throw new UnsupportedOperationException("Host and port specification currently not supported.");
    }

    @Override
    public void connect(String host, String user, String password) throws MessagingException {
        // Always ends in UnsupportedOperationException, since the four-argument form rejects every
        // call.
        connect(host, -1, user, password);
    }

    @Override
    public void connect(String user, String password) throws MessagingException {
        NotificationServiceRestClient client = NotificationServiceRestClient.getInstance(session, "imap", null, user, password); 
        try {
            account = client.connect();
            // The credentials are stored only when the account lookup succeeds; a failure keeps
            // the earlier user, password and account but marks the store disconnected.
            isConnected = true;
            this.user = user;
            this.password = password;
        } catch (Exception e) {
            isConnected = false;
            throw new MessagingException("Cannot access Notification Service" , e);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return isConnected;
    }

    @Override
    public synchronized void close() throws MessagingException {
        // Only the flag is cleared, so later getFolder calls fail the connection check until
        // connect succeeds again.
        isConnected = false;
    }

    @Override
    public Folder getDefaultFolder() throws MessagingException {
       return getFolder("INBOX");
    }

    @Override
    public Folder getFolder(String fullname) throws MessagingException {
        connectionCheck();
        return new NotificationServiceFolder(this, fullname, account, user, password);
    }

    @Override
    public Folder getFolder(URLName url) throws MessagingException {
        throw new UnsupportedOperationException("Currently not supported. Please use getFolder(String).");
    }

    private void connectionCheck() throws MessagingException {
        if (!isConnected) {
            throw new MessagingException("Not connected.");
        }
    }

    public Session getSession() {
        return session;
    }
}

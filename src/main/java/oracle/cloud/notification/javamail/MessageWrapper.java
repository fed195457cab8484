/*
 * A MimeMessage that represents one message of a NotificationServiceFolder. It answers cheap
 * queries such as id, sent date, sender, subject and Message-ID from the light InboundEmailMessage
 * it was built with. It fetches the full MimeMessage through NotificationServiceRestClient only
 * when content, headers, recipients or size are first requested, then keeps it. Setters change
 * only that local full copy and set modified, after which saveChanges throws. Flag changes go to
 * the server, getFlags always re-fetches, and isSet re-fetches only when flag caching is off in
 * the session.
 */
package oracle.cloud.notification.javamail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/**
 * Representation of a light message.
 * 
 */
public class MessageWrapper extends MimeMessage {

    NotificationServiceFolder folder;
    /**
     * Replaced whenever a refresh re-fetches it; the non-refreshing getters read whatever is
     * stored at that moment.
     */
    InboundEmailMessage lightMessage = null;
    /**
     * Null until the first call that needs the full message, unless the constructor was given one;
     * later calls reuse this object.
     */
    MimeMessage loadedMessage = null;
    int messageNumber = 0;
    String userName;
    String password;
    EmailAccount account;

    String messageId = null;
    /**
     * Set by every editing setter and never cleared here, so once true saveChanges always throws.
     */
    Boolean modified = false;
    private Object lightMessageLock = new Object();

    /**
     * message may be null and is then fetched on demand; folder must be non-null because its
     * session is read at once.
     */
    public MessageWrapper (NotificationServiceFolder folder, int index, InboundEmailMessage lightMessage, 
                           MimeMessage message, EmailAccount account, String username, String password) {
        super(folder.getSession());
        this.session = folder.getSession();
        this.folder = folder;
        this.lightMessage = lightMessage;
        this.loadedMessage = message;
        this.userName = username;
        this.password = password;
        this.account = account;
        this.messageNumber = index;
    }

    /**
     * The light message must carry a non-null id, since the Long is unboxed before formatting.
     */
    public String getId() {
       return Long.toString(getLightMsg().getId());
    }

    public NotificationServiceFolder getFolder() {
        return folder;
    }

    public Date getSentDate() throws MessagingException {
        return getLightMsg().getSentOn();
    }

    /**
     * Null when the light message has no sender list; otherwise one InternetAddress per entry, in
     * order.
     */
    public Address[] getFrom() throws MessagingException {
        return getLightMsg().getFrom();
    }

    /**
     * Costs one REST call each time and replaces the stored light message, so the cheap getters
     * see the fresh data afterwards.
     */
    public Flags getFlags() throws MessagingException {
        // get latest light weight message always. 
       return getLightMsg(true).getFlags();
    }

    public String getSubject() throws MessagingException {
        return getLightMsg().getSubject();  
    }

    /**
     * This and the getters down to reply load the full message on first use; if the fetch throws,
     * loadedMessage stays null and the next call tries again.
     */
    public Enumeration getAllHeaders() throws MessagingException {
        return getFullMessage().getAllHeaders();
    }

    public Object getContent() throws IOException, MessagingException {
        return getFullMessage().getContent();
    }

    public String getContentType() throws MessagingException {
        return getFullMessage().getContentType();
    }

    public DataHandler getDataHandler() throws MessagingException {
        return getFullMessage().getDataHandler();
    }

    public String getDescription() throws MessagingException {
        return getFullMessage().getDescription();
    }
 
    public String getDisposition() throws MessagingException {
        return getFullMessage().getDisposition();
    }

    public String getFileName() throws MessagingException {
        return getFullMessage().getFileName();
    }
   
    /**
     * Message-ID is answered from the light message without a download; the name match ignores
     * case, and the result is a one-element array even when the id is null.
     */
    public String[] getHeader(String name) throws MessagingException {
        if ("Message-ID".equalsIgnoreCase(name)) {
            return new String[] {getMessageID()};
        }
        return  getFullMessage().getHeader(name);
    }

    public InputStream getInputStream() throws IOException, MessagingException  {
        return getFullMessage().getInputStream();
    }

    public int getLineCount() throws MessagingException {
        return getFullMessage().getLineCount();
    }

    public Enumeration getMatchingHeaders(String[] names) throws MessagingException {
        return getFullMessage().getMatchingHeaders(names); 
    }     

    public Enumeration getNonMatchingHeaders(String[] names) throws MessagingException { 
        return getFullMessage().getNonMatchingHeaders(names); 
    }

    public int getSize() throws MessagingException {
        return getFullMessage().getSize();
    }
  
    public boolean isMimeType(String mimeType) throws MessagingException {
        return getFullMessage().isMimeType(mimeType);
    }

    public Date getReceivedDate() throws MessagingException {
        return getFullMessage().getReceivedDate();
    }

    public Address[] getRecipients(Message.RecipientType type) throws MessagingException {
        return getFullMessage().getRecipients(type);
    }

    public Message reply(boolean replyToAll) throws MessagingException {
         return getFullMessage().reply(replyToAll);
    }

    /**
     * This and the other setters edit only the local full copy, loading it first if needed;
     * nothing is sent to the server.
     */
    public void addHeader(String name, String value) throws MessagingException {
        getFullMessage().addHeader(name, value);
        modified = true;
    }

    public void  removeHeader(String name) throws MessagingException {
        getFullMessage().removeHeader(name);
        modified = true;
    }

    public void setContent(Multipart mp) throws MessagingException { 
        getFullMessage().setContent(mp); 
        modified = true;
    }

    public void setContent(Object o, String type) throws MessagingException {
        getFullMessage().setContent(o, type);  
        modified = true;
    }

    public void setDataHandler(DataHandler dh) throws MessagingException {
        getFullMessage().setDataHandler(dh); 
        modified = true;
    }

    public void setDescription(String description) throws MessagingException { 
        getFullMessage().setDescription(description);
        modified = true;
    }

    public void setDisposition(String disposition) throws  MessagingException { 
        getFullMessage().setDisposition(disposition);
        modified = true;
    }
       
    public void setFileName(String fileName) throws MessagingException {
        getFullMessage().setFileName(fileName);
        modified = true;
    }

    public void setHeader(String name, String value) throws MessagingException {
        getFullMessage().setHeader(name, value);
        modified = true;
    }

    public void setText(String text) throws MessagingException {
        getFullMessage().setText(text);
        modified = true;
    }

    public void addFrom(Address[] from) throws MessagingException {
        getFullMessage().addFrom(from);
        modified = true;
    }

    public void addRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException {
         getFullMessage().addRecipients(type, addresses);
         modified = true;
    }

    public void setRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException {
        getFullMessage().setRecipients(type, addresses);
        modified = true;
    }

    /**
     * All flags are checked before any request goes out, so an unsupported one such as ANSWERED
     * throws with no change on the server or locally. An argument with no system flags still
     * reaches updateFlags with nothing set.
     */
    public void setFlags(Flags flags, boolean set) throws MessagingException {
        NotificationServiceRestClient.FlagModifier flagUpdate = new NotificationServiceRestClient.FlagModifier();
        // Only system flags are looked at; user flags in the argument are ignored. Each supported
        // flag goes into the REST update request, and into the local light message once the
        // server has taken it.
        for(Flags.Flag f: flags.getSystemFlags()) {
            if (f == Flags.Flag.DELETED) {
                flagUpdate.setIsDeleted(set);
            } else if (f == Flags.Flag.DRAFT) {
                flagUpdate.setIsDraft(set);
            } else if (f == Flags.Flag.SEEN) {
                flagUpdate.setIsRead(set);
            } else if (f == Flags.Flag.FLAGGED) {
                flagUpdate.setIsFlagged(set);
            } else {
                throw new UnsupportedOperationException("No support for manipulating flag(s) specified. Only DELETED, "
                        + "DRAFT, SEEN, and FLAGGED are supported.");
            }
        }

            // update through the rest client 
            NotificationServiceRestClient client = NotificationServiceRestClient.getInstance(session, "imap", account, userName, password);
            // If the server update throws, both local copies stay unchanged.
            client.updateFlags(flagUpdate, this);
            // Each flag named in the request takes the same value; for setFlags(new
            // Flags(Flags.Flag.SEEN), true) only isRead becomes true.
            if (flagUpdate.getIsDeleted() != null) {
                getLightMsg().setIsDeleted(set);
            }
            if (flagUpdate.getIsDraft() != null) {
                getLightMsg().setIsDraft(set);
            }
            if (flagUpdate.getIsRead() != null) {
                getLightMsg().setIsRead(set);
            }
            if (flagUpdate.getIsFlagged() != null) {
                getLightMsg().setIsFlagged(set);
            }

        // Update the loadedMessage if that's available as well
            if (loadedMessage != null) {
                // Reached only when the full copy is already cached, so no download happens just
                // to mirror flags; it receives the whole argument, user flags included.
                getFullMessage().setFlags(flags, set);
            }
    }
      
    public void setFrom() throws MessagingException {
        getFullMessage().setFrom();
        modified = true;
    }

    public void setFrom(Address addr) throws MessagingException {
        getFullMessage().setFrom(addr);
        modified = true;
    }

    public void setSentDate(Date d) throws MessagingException {
        getFullMessage().setSentDate(d);
        modified = true;
    }

    public void setSubject(String subject) throws MessagingException {
        getFullMessage().setSubject(subject); 
        modified = true;
    }

    /**
     * An unedited wrapper returns quietly; after any setter call this throws.
     */
    public void saveChanges() throws MessagingException {
        if (modified) {
            throw new MessagingException("Operation currently not supported.");
        }
     } 

    public void writeTo(OutputStream os) throws IOException, MessagingException {
        getFullMessage().writeTo(os);
    }

    // Make sure refresh is accessed only from synchronized
    // methods
    private synchronized InboundEmailMessage getLightMsg(boolean refresh) throws MessagingException{
        // With refresh false this only returns the stored message; with true it replaces it with
        // whatever the server returns.
        if (refresh) {
            synchronized (lightMessageLock) {
                NotificationServiceRestClient client = NotificationServiceRestClient.getInstance(session, "imap", 
                                account, userName, password);
                lightMessage = client.getlightMessage(this);
            }
        }
        return this.lightMessage;
    }

    private InboundEmailMessage getLightMsg() {
        return this.lightMessage;
    }

    private MimeMessage getFullMessage() throws MessagingException {
        if (loadedMessage == null) {
            NotificationServiceRestClient client = NotificationServiceRestClient.getInstance(folder.getSession(), "imap",
                                         account, userName, password);
            loadedMessage = client.getFullMessage(this);
        }
        return loadedMessage;
    }

    public boolean isSet(Flags.Flag flag) throws MessagingException {
        // When the property is absent or true, cacheFlags is true and the stored flags are used
        // without a call. When the property is "false", each check re-fetches the light message.
        String cacheFlagProperty = session.getProperty(NotificationServiceRestClient.PROP_CACHE_FLAGS);
        boolean cacheFlags = true;
        // Any value other than "true" in any letter case, such as "yes", also turns caching off,
        // since Boolean.parseBoolean returns false for it.
        if (cacheFlagProperty != null && ! Boolean.parseBoolean(cacheFlagProperty)) {
            cacheFlags = false;
        }
        // The light message must hold a non-null value for the requested flag, because the Boolean
        // is unboxed on return; flags outside these four, such as RECENT, throw.
        Boolean flagVal = null;
        if (flag == Flags.Flag.DELETED) {
            flagVal = getLightMsg(!cacheFlags).isIsDeleted();
        } else if (flag == Flags.Flag.DRAFT) {
            flagVal = getLightMsg(!cacheFlags).isIsDraft();
        } else if (flag == Flags.Flag.SEEN) {
            flagVal = getLightMsg(!cacheFlags).isIsRead();
        } else if (flag == Flags.Flag.FLAGGED) {
            flagVal = getLightMsg(!cacheFlags).isIsFlagged();
        } else {
           throw new UnsupportedOperationException("No support for manipulating flag(s) specified. Only DELETED, "
                    + "DRAFT, SEEN, and FLAGGED are supported.");
        }
        return flagVal;
    }
    
    public int getMessageNumber() {
       return messageNumber;
    }

    /**
     * Widens the protected base method to public so any caller can renumber this message.
     */
    public void setMessageNumber(int index) {
       this.messageNumber = index; 
    }
    
    /**
     * Marks this message expunged through the base class, after which isExpunged reports true.
     */
    void setExpunged() {
      super.setExpunged(true);
    }
 
    /**
     * Uses the light message's id in place of the header lookup, so the full message is never
     * loaded for it.
     */
    public String getMessageID() throws MessagingException {
        return getLightMsg().getMessageId();
    }
}

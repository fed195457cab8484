package oracle.cloud.notification.javamail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/** 
 * JAXB class for an inbound email message. 
 */

@XmlRootElement
public class InboundEmailMessage {
    
    /**
     * Fields are boxed, so a value missing from the payload stays null rather than taking a
     * default.
     */
    private Long m_uid;
    
    private String m_messageId;

    private Boolean m_isRead;

    private Boolean m_isDeleted;

    private Boolean m_isDraft;

    private Boolean m_isFlagged;

    private List<InboundEmailAddress> m_from;

    private List<InboundEmailAddress> m_to;

    private List<InboundEmailAddress> m_cc;
    
    private List<InboundEmailAddress> m_bcc;
    
    private List<InboundEmailHeader> m_headers;
    
    private String m_subject;

    private Date m_sentOn;

    // MessageLink
    private URI m_sourceLink;

    private String m_idDomainName;

    private String m_serviceInstanceName;

    private String m_emailAccountId;

    private String m_folderId;

    private String canonicalLink;

    /**
     * Default constructor for JAXB.
     */
    public InboundEmailMessage() {
    }

    public void setId(Long uid) {
        m_uid = uid;
    }

    public Long getId() {
        return m_uid;
    }

    public void setMessageId(String msgId) {
        m_messageId = msgId;
    }

    public String getMessageId() {
        return m_messageId;
    }

    /**
     * Sets the read state of the message.
     * 
     * @param read The read state of the message.
     */
    public void setIsRead(Boolean read) {
        m_isRead = read;
    }

    /**
     * Gets the message read state
     * 
     * @return - The read state of the message.
     */
    public Boolean isIsRead() {
        return m_isRead;
    }

    /**
     * Gets the message draft.
     * 
     * @return - The draft state of the message.
     */
    public Boolean isIsDraft() {
        return m_isDraft;
    }

    /**
     * Sets the draft state of the message.
     * 
     * @param draft The draft state of the message.
     */
    public void setIsDraft(Boolean draft) {
        m_isDraft = draft;
    }

    /**
     * Gets the message flagged.
     * 
     * @return - The flagged state of the message.
     */
    public Boolean isIsFlagged() {
        return m_isFlagged;
    }

    /**
     * Sets the flagged state of the message.
     * 
     * @param flagged The flagged state of the message.
     */
    public void setIsFlagged(Boolean flagged) {
        m_isFlagged = flagged;
    }

    /**
     * Sets the deleted indication of the object.
     * 
     * @param deleted - boolean value to set deleted flag in the message.
     */
    public void setIsDeleted(Boolean deleted) {
        m_isDeleted = deleted;
    }

    /**
     * Gets the deleted indication of the object.
     * 
     * @return - boolean value of the deleted flag in the message.
     */
    public Boolean isIsDeleted() {
        return m_isDeleted;
    }

    public void setFrom(List<InboundEmailAddress> from) {
        m_from = from;
    }

    /**
     * Not bound by JAXB, because the getter returns converted Address objects rather than the
     * stored list.
     */
    @XmlTransient
    public Address[] getFrom() {
        // Returns null when no list was set and an empty array when the list is empty.
        return convertLists(m_from);
    }

    public void setTo(List<InboundEmailAddress> to) {
        m_to = to;
    }

    @XmlTransient
    public Address[] getTo() {
        return convertLists(m_to);
    }

    public void setCc(List<InboundEmailAddress> cc) {
        m_cc = cc;
    }

    @XmlTransient
    public Address[] getCc() {
        return convertLists(m_cc);
    }

    public void setBcc(List<InboundEmailAddress> bcc) {
        m_bcc = bcc;
    }

    @XmlTransient
    public Address[] getBcc() {
        return convertLists(m_bcc);
    }

    /**
     * Sets the message subject
     * 
     * @param subject The message subject
     */

    public void setSubject(String subject) {
        this.m_subject = subject;
    }

    /**
     * Gets the message subject
     * 
     * @return - The message subject
     */

    public String getSubject() {
        return m_subject;
    }

    /**
     * Sets the sent date and time of the object.
     * 
     * @param sentOn - sent date and time of the object.
     */
    public void setSentOn(Date sentOn) {
        // The date is copied in and copied out, so callers cannot change the stored date through a
        // shared Date object.
        this.m_sentOn = sentOn == null ? null : (Date) sentOn.clone();
    }

    /**
     * Gets the sent date and time of the object.
     * 
     * @return - sent date and time of the object.
     */
    public Date getSentOn() {
        return m_sentOn == null ? null : (Date) m_sentOn.clone();
    }

    /**
     * Gets header of a InboundEmailMessage
     *
     * @return - List of headers of a message
     */
    public List<InboundEmailHeader> getHeaders() {
        return m_headers;
    }

    /**
     * Sets the headers of the message.
     *
     */
    public void setHeaders(ArrayList<InboundEmailHeader> headers) {
        this.m_headers = headers;
    }

    public void setSourceLink(URI sourceLink) {
        m_sourceLink = sourceLink;
    }

    public URI getSourceLink() {
        return m_sourceLink;
    }

    public void setEmailAccountId(String emailAccountId) {
        this.m_emailAccountId = emailAccountId;
    }

    public void setFolderId(String folderId) {
        this.m_folderId = folderId;
    }

    /**
     * Each null Boolean counts as false, so that flag is simply left out. Only the four system
     * flags are produced.
     */
    @XmlTransient
    public Flags getFlags() {
        //returns flags 
        final Flags flags = new Flags();

        if (m_isRead != null && m_isRead) {
            flags.add(Flags.Flag.SEEN);
        }
        if (m_isDeleted != null && m_isDeleted) {
            flags.add(Flags.Flag.DELETED);
        }
        if (m_isDraft != null && m_isDraft) {
            flags.add(Flags.Flag.DRAFT);
        }
        if (m_isFlagged != null && m_isFlagged) {
            flags.add(Flags.Flag.FLAGGED);
        }

        return flags;
    }


    @XmlTransient
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("InboundEmailMessage[");
        buf.append("uid=" + (m_uid == null ? "" : m_uid));
        buf.append("idDomainName=" + (m_idDomainName == null ? "" : m_idDomainName));
        buf.append(";");
        buf.append("serviceInstanceName=" + (m_serviceInstanceName == null ? "" : m_serviceInstanceName));
        buf.append(";");
        buf.append("emailAccountId=" + (m_emailAccountId == null ? "" : m_emailAccountId));
        buf.append(";");
        buf.append("folderId=" + (m_folderId == null ? "" : m_folderId));
        buf.append(";");
        buf.append("messageId=" + (m_messageId == null ? "" : m_messageId));
        buf.append("]");
        return buf.toString();
    }

    @XmlTransient
    private static Address[] convertLists(List<InboundEmailAddress> lst) {
        Address[] retVal = null;
        if (lst != null) {
            List<Address> lAddrs = new ArrayList<Address>(lst.size());
            Address[] pass = new Address[lst.size()];
            for (InboundEmailAddress a : lst) {
                lAddrs.add(a.toAddress());
            }

            // The presized array is filled in place, so the returned array has exactly as many
            // elements as the list.
            retVal = lAddrs.toArray(pass);
        }

        return retVal;
    }

    public String getCanonicalLink() {
        return canonicalLink;
    }

    public void setCanonicalLink(String canonicalLink) {
        this.canonicalLink = canonicalLink;
    }
}

/*
 * Presents a folder held by a remote notification service as a JavaMail Folder, where each
 * operation gets a NotificationServiceRestClient for the folder's session, account and credentials
 * and makes a REST call through it. The constructor splits a slash-separated full name: the last
 * segment becomes the name, and a name without a slash marks a root folder. open fetches every
 * message header and fills messageCache with MessageWrapper objects numbered from 1. getMessage,
 * expunge and close need the folder to be open and work on that cache. exists, getMessageCount and
 * getParent ask the service for the folder's attribute map instead when the folder is closed, or
 * when the answer is not cached.
 */
package oracle.cloud.notification.javamail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

import oracle.cloud.notification.javamail.exception.MissingMessagingException;
import oracle.cloud.notification.javamail.exception.PartialFailureMessagingException;

/**
 * Each instance is bound to one HttpRestStore, and child, listed and parent folders are built as
 * new instances that share the same store, account and credentials.
 */
public class NotificationServiceFolder extends javax.mail.Folder
{
    private String fullName = null;
    private String name = null;
    private boolean isOpen = false;
    private Session session = null;
    private String userName = null;
    private String password = null;
    private EmailAccount account = null;
    private Folder parent = null;
    /**
     * Starts false and becomes true when the name has no separator, when getParent gets a folder
     * map with no parent map, or through setRootFolder; getFolder and getParent both branch on it.
     */
    private Boolean rootFolder = false;

    /**
     * Keeps the open folder's messages in order, so index i holds message number i + 1; getMessage
     * and the renumbering in expunge both rely on this.
     */
    protected List<MessageWrapper> messageCache;
    
    public NotificationServiceFolder(Store store, String sFullName, EmailAccount account, String userName, String password)
        throws MessagingException
    {
        super(store);
        
        this.fullName = sFullName;
        
        // Only one leading separator is stripped, so "/Work/Reports" becomes "Work/Reports" with
        // name "Reports", and "/INBOX" becomes the root folder "INBOX".
        if(fullName.indexOf(getSeparator()) == 0)
        {
            fullName = fullName.substring(1, fullName.length());
        }
        
        if(fullName.indexOf(getSeparator()) >= 0)
        {
            name = fullName.substring(fullName.lastIndexOf(getSeparator()) + 1);
        }
        else
        {
            name = fullName;
            rootFolder = true;
        }
        
        this.account = account;
        this.userName = userName;
        this.password = password;
        
        // Only an HttpRestStore supplies the session that every REST call uses, so any other store
        // type, or null, makes construction throw after the name fields are set.
        if(store instanceof HttpRestStore)
        {
            this.session = ((HttpRestStore)store).getSession();
            messageCache = new ArrayList<MessageWrapper>();
        }
        else
        {
            throw new MessagingException("Unexpected error. The associated store is of type " + 
                (store != null ? store.getClass().getName() : "null") + ".");
        }
    }
    
    // PUBLIC API DEFINED IN SUPERCLASS AND IMPLEMENTED HERE
    
    public char getSeparator() throws MessagingException
    {
        return '/';
    }
    
    public void open(int mode) throws MessagingException
    {
        if(isOpen)
        {
            throw new MessagingException("Folder already open");
        }
        
        // The cache is cleared first so that reopening after close reloads the messages and does
        // not add duplicate wrappers.
        messageCache.clear();
         
        // One call returns headers for the whole folder; an empty list still opens the folder with
        // no messages, while null throws and leaves it closed.
        java.util.List<InboundEmailMessage> emailMessages = NotificationServiceRestClient.getInstance(this.getSession(), "imap", 
            this.account, this.userName, this.password).getAllMsgHeaders(this);
        
        if(emailMessages != null)
        {
            // Numbers start at 1 to match JavaMail message numbering, so three headers become
            // messages 1, 2 and 3.
            int msgNumber = 1;
            
            for(InboundEmailMessage em : emailMessages)
            {
                MessageWrapper message = new MessageWrapper(this, msgNumber++, em, null, this.account, this.userName,
                    this.password);
                messageCache.add(message);
            }
            
            // The open flag and mode are set only after the cache is filled, so a failed fetch
            // leaves the folder closed and open can be called again.
            isOpen = true;
            this.mode = mode;
        }
        else
        {
            throw new MessagingException("Could not access messages.");
        }
    }
    
    public javax.mail.Message getMessage(int msgnum) throws MessagingException
    {
        openFolderCheck();
        // Message numbers are 1-based: number 1 reads index 0, and a number outside 1..size
        // surfaces as the list's IndexOutOfBoundsException.
        return messageCache.get(msgnum - 1);
    }
    
    public Folder[] list(String folderPattern) throws MessagingException
    {
        java.util.List<Folder> folders = new ArrayList<Folder>();
        
        // The service returns one attribute map per matching folder, and each map's id attribute
        // becomes the full name of a new instance; a null result gives an empty array.
        java.util.List<Map<String,Object>> folderList = NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
            this.userName, this.password).getFolderListInHere(folderPattern, this);
        
        if(folderList != null)
        {
            for(Map m : folderList)
            {
                folders.add(new NotificationServiceFolder(this.getStore(), (String)m.get(NotificationServiceRestClient.FOLDER_ATTR_ID),
                    this.account, this.userName, this.password));
            }
        }
        
        return folders.toArray(new Folder[0]);
    }
    
    /**
     * Builds the instance without contacting the service, so the folder returned may not exist
     * yet; from folder "Work", getFolder("Reports") gives "Work/Reports".
     */
    public Folder getFolder(String folderName) throws MessagingException
    {
        // A name is relative to this folder; a root folder, such as the default INBOX, names
        // top-level folders.
        return new NotificationServiceFolder(this.store, rootFolder ? folderName : fullName + getSeparator() + folderName,
            this.account, this.userName, this.password);
    }
    
    public boolean exists() throws MessagingException
    {
        // An open folder counts as existing without a service call.
        boolean exists = isOpen;
        
        if(!exists)
        {
            Map folder = null;
            
            try
            {
                // Only MissingMessagingException means the folder is absent: folder stays null and
                // false is returned, while any other failure propagates.
                folder = NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
                    this.userName, this.password).getFolder(this.fullName, this);
            }
            catch(MessagingException e)
            {
                //folder does not exist
                if(!(e instanceof MissingMessagingException))
                {
                    throw e;
                }
            }
            
            exists = folder != null;
        }
        
        return exists;
    }
    
    public Message[] expunge() throws MessagingException
    {
        openFolderCheck();
        
        // The inherited search goes through getMessageCount and getMessage, so it matches only
        // cached messages flagged DELETED.
        Message[] msgsToDelete = search(new FlagTerm(new Flags(Flags.Flag.DELETED), true));
        
        if(msgsToDelete != null)
        {
            for(int i = 0; i < msgsToDelete.length; i++)
            {
                // Deleted messages leave the cache and are marked expunged locally before the
                // service expunge call runs.
                messageCache.remove(msgsToDelete[i]);
                
                if(msgsToDelete[i] instanceof MessageWrapper)
                {
                    ((MessageWrapper)msgsToDelete[i]).setExpunged();
                }
            }
        }
        
        NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
            this.userName, this.password).expunge(this);
        
        //reset msg numbers
        int msgNumber = 1;
        // Renumbering keeps numbers contiguous: after message 2 of 3 is removed, the former
        // message 3 becomes number 2.
        for(MessageWrapper m : messageCache)
        {
            m.setMessageNumber(msgNumber++);
        }
        
        return msgsToDelete;
    }
    
    public Folder getParent() throws MessagingException
    {
        // A root folder returns null without a service call, and a parent that has been found is
        // reused on later calls.
        if(!rootFolder)
        {
            if(parent == null)
            {
                Map folder = NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
                    this.userName, this.password).getFolder(this.fullName, this);
                    
                if(folder != null)
                {
                    // A folder map without a parent map marks this folder as root; a parent map
                    // without an id leaves parent null, so the next call asks the service again.
                    Object m = folder.get(NotificationServiceRestClient.FOLDER_ATTR_PARENT);
                    
                    if(m != null && m instanceof Map)
                    {
                        String id = (String)((Map)m).get(NotificationServiceRestClient.FOLDER_ATTR_ID);
                        
                        if(id != null)
                        {
                            parent = new NotificationServiceFolder(this.getStore(), id, this.account, 
                                this.userName, this.password);
                        }
                    }
                    else
                    {
                        rootFolder = true;
                    }
                }
            }
        }
        
        return parent;
    }
    
    public javax.mail.Flags getPermanentFlags()
    {
        // A new set is built on each call, so callers may change it freely; these four flags are
        // the ones reported as kept between sessions.
        javax.mail.Flags flags = new javax.mail.Flags();
        flags.add(javax.mail.Flags.Flag.SEEN);
        flags.add(javax.mail.Flags.Flag.FLAGGED);
        flags.add(javax.mail.Flags.Flag.DRAFT);
        flags.add(javax.mail.Flags.Flag.DELETED);
        return flags;
    }
    
    public boolean isOpen()
    {
        return isOpen;
    }
    
    public boolean hasNewMessages() throws MessagingException
    {
        throw new UnsupportedOperationException("Currently not supported.");
    }
    
    public int getType() throws MessagingException
    {
        // Every folder reports that it can hold both messages and subfolders, whether or not the
        // service holds any.
        return Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS;
    }
    
    public boolean renameTo(Folder folder) throws MessagingException
    {
        throw new UnsupportedOperationException("Currently not supported.");
    }
    
    /**
     * Requires an open folder. With expunge true the expunge runs first, and if it throws the
     * folder stays open.
     */
    public void close(boolean expunge) throws MessagingException
    {
        openFolderCheck();
        
        if(expunge)
        {
            expunge();
        }
        
        isOpen = false;
    }
    
    public String getFullName()
    {
        return fullName;
    }
    
    public int getMessageCount() throws MessagingException
    {
        // An open folder counts its cached messages, which is the state at open minus expunged
        // messages; a closed one reads the message-count attribute, and -1 means the service
        // returned no folder map.
        int msgCount = -1;
        
        if(this.isOpen)
        {
            msgCount = messageCache.size();
        }
        else
        {
            Map folder = NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
                this.userName, this.password).getFolder(this.fullName, this);
            
            if(folder != null)
            {
                Integer i = (Integer)folder.get(NotificationServiceRestClient.FOLDER_ATTR_MSGCOUNT);
                msgCount = i.intValue();
            }
        }
        
        return msgCount;
    }
    
    public String getName()
    {
        return name;
    }
    
    public boolean create(int type) throws MessagingException
    {
        // Each prefix of the full name is checked from the top down and created when missing, so
        // ancestors exist before their children; "A/B/C" checks "A", then "A/B", then "A/B/C".
        String[] folders = fullName.split("/");
        
        if(folders == null || folders.length < 1)
        {
            throw new MessagingException("Folder invalid");
        }
        else
        {
            for(int level = 0; level < folders.length; level++)
            {
                StringBuffer currentFolderName = new StringBuffer("");
                
                for(int segment = 0; segment <= level; segment++)
                {
                    currentFolderName.append(folders[segment]);
                    
                    if(segment < level)
                    {
                        currentFolderName.append("/");
                    }
                }
                
                try
                {
                    //Check to see if the folder exists
                    NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
                        this.userName, this.password).getFolder(currentFolderName.toString(), this);
                }
                catch(MissingMessagingException mme)
                {
                    // The prefix before the last slash names the parent, which is attached so that
                    // createFolder can place the new folder; a top-level name gets no parent.
                    String parentFolder = null;
                    
                    if(currentFolderName.indexOf("/") > 0)
                    {
                        parentFolder = currentFolderName.substring(0, currentFolderName.lastIndexOf("/"));
                    }
                    
                    NotificationServiceFolder newFolder = new NotificationServiceFolder(this.store, 
                        currentFolderName.toString(), this.account, this.userName, this.password);
                    
                    if(parentFolder != null)
                    {
                        newFolder.setParent(new NotificationServiceFolder(this.store, parentFolder, 
                            this.account, this.userName, this.password));
                    }
                    
                    //Didn't exist - create it
                    NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
                        this.userName, this.password).createFolder(newFolder, type);
                }
            }
            
            return true;
        }
    }
    
    public boolean delete(boolean recurse) throws MessagingException
    {
        throw new UnsupportedOperationException("Currently not supported.");
    }
    
    public void appendMessages(Message[] ma) throws MessagingException
    {
        throw new UnsupportedOperationException("Currently not supported.");
    }
    
    public void copyMessages(Message[] sourceMessages, Folder destFolder) throws MessagingException
    {
        // Copying carries on past failures: each failing message, including one that is not a
        // MessageWrapper or one that raises an unchecked exception, is recorded under that message
        // in a single PartialFailureMessagingException thrown after the loop.
        PartialFailureMessagingException e = null;
        
        if(destFolder instanceof NotificationServiceFolder)
        {
            NotificationServiceFolder destF = (NotificationServiceFolder)destFolder;
            
            for(int i = 0; i < sourceMessages.length; i++)
            {
                try
                {
                    if(sourceMessages[i] instanceof MessageWrapper)
                    {
                        NotificationServiceRestClient.getInstance(this.getSession(), "imap", this.account, 
                            this.userName, this.password).copyMessage((MessageWrapper)sourceMessages[i], destF);
                    }
                    else
                    {
                        if(e == null)
                        {
                            e = new PartialFailureMessagingException("At least one problem encountered. " +
                                    "Exceptions available via getFailures().");
                        }
                        
                        e.getFailures().put(sourceMessages[i], 
                            new MessagingException("incompatible Message"));
                    }
                }
                catch(MessagingException me)
                {
                    if(e == null)
                    {
                        e = new PartialFailureMessagingException("At least one problem encountered. " +
                                "Exceptions available via getFailures().");
                    }
                    
                    e.getFailures().put(sourceMessages[i], me);
                }
                catch(Exception ex)
                {
                    if(e == null)
                    {
                        e = new PartialFailureMessagingException("At least one problem encountered. " +
                            "Exceptions available via getFailures().");
                    }
                    
                    e.getFailures().put(sourceMessages[i], 
                        new MessagingException("error copying message", ex));
                }
            }
            
            if(e != null)
            {
                throw e;
            }
        }
        else
        {
            // A destination from another Folder implementation is rejected before any message is
            // copied.
            throw new MessagingException("incompatible folder implementation");
        }
    }
    
    // PUBLIC API
    
    public Session getSession()
    {
        return this.session;
    }
    
    /**
     * Replaces the session for this instance's later REST calls only, because folders built
     * afterwards take their session from the store.
     */
    public void setSession(Session session)
    {
        this.session = session;
    }
    
    /**
     * Changes how getFolder builds child names and makes getParent return its cached value without
     * a lookup.
     */
    public void setRootFolder(Boolean rootFolder)
    {
        this.rootFolder = rootFolder;
    }
    
    public Boolean getRootFolder()
    {
        return this.rootFolder;
    }
    
    /**
     * create uses this to attach a parent; once parent is set, a non-root folder's getParent
     * returns it without a service call.
     */
    public void setParent(Folder parent)
    {
        this.parent = parent;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public String getPassword()
    {
        return password;
    }
    
    /**
     * Only later REST calls from this instance, and folders it builds afterwards, use the new
     * password.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    /**
     * Guards the operations that read or change messageCache, since that cache is only filled by
     * open.
     */
    private void openFolderCheck() throws MessagingException
    {
        if(!this.isOpen)
        {
            throw new MessagingException("folder is closed.");
        }
    }
}

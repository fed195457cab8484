/*
 * Wraps the Notification Service REST API behind JavaMail-style operations: posting a MIME message
 * to an outbox, registering a transient IMAP or SMTP account, and listing, reading, flagging,
 * copying, creating and expunging folders and messages. A caller gets an instance from
 * getInstance, which reads the endpoint and token from the session properties, resolves
 * credentials and makes sure the session has a Jersey client in a shared weak map. Every request
 * then goes through getWebResourceBuilder, which picks the URL root and adds JSON, user-agent,
 * token and per-protocol credential headers. The URL root is the connected account's canonical
 * link once connect has set it, and otherwise the endpoint plus /v1. Each operation accepts one or
 * two HTTP status codes and turns anything else into an exception carrying the response text. The
 * nested bean classes are the JSON bodies for flag updates, copies and folder changes.
 */
package oracle.cloud.notification.javamail;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.core.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.notification.javamail.exception.MissingMessagingException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Rest client for the Oracle Cloud Notification Service
 * One HTTP client is kept per JavaMail session.
 */
public class NotificationServiceRestClient {
    /**
     * Path pieces joined onto the URL root in getWebResourceBuilder; for example, a message source
     * is read from /folders/NAME/messages/ID/source below that root.
     */
    private static final String V1_RESOURCE = "/v1";
    private static final String OUTBOX_RESOURCE = "/emailOutbox";
    private static final String ACCOUNTS_RESOURCE = "/emailAccounts";
    private static final String FOLDERS_SUB_RESOURCE = "/folders";
    private static final String MESSAGES_SUB_SUB_RESOURCE = "/messages";
    private static final String SOURCE_SUB_SUB_SUB_RESOURCE = "/source";
    /**
     * Content type of the raw MIME body that send posts and getFullMessage requests.
     */
    private static final String CT_RFC822_HVAL = "message/rfc822";
    /**
     * Header that carries a fresh random UUID on each send call.
     */
    private static final String REQID_HEADER = "X-Oracle-HttpRequestId";
    private static final String AUTOVERIF_HEADER = "X-Oracle-Auto-Verify-Sender"; // true allows sending as a new sender address without the verification email.
    private static final String FALLBACK_HEADER = "X-Oracle-Default-From-Fallback"; // true allows defaulting the from address.
    private static final String ENVFROM_HEADER = "X-Oracle-Mail-From"; // used to set the envelope from.
    /**
     * Header names for the Base64 "user:password" credentials; getWebResourceBuilder picks one of
     * them by protocol.
     */
    private static final String XORCL_IMAP_AUTH_HEADER = "X-Oracle-Notification-Imap-Auth" ;
    private static final String XORCL_SMTP_AUTH_HEADER = "X-Oracle-Notification-Smtp-Auth" ;
    
    private static final String AUTH_HEADER = "Authorization";
    /**
     * Prefix of the Authorization header value; the session token is appended directly after
     * "token=".
     */
    private static final String X_ORACLE_AUTH = "X-OCNS-TOKEN token=";
    public static final String PROP_OCNS_URL = "oracle.cloud.notification.url"; 
    /**
     * Account type values sent by connect, chosen from the protocol given to getInstance.
     */
    private static final String ACCOUNT_TYPE_IMAP = "transient_imap";
    private static final String ACCOUNT_TYPE_SMTP = "transient_smtp";
    
    public static final String PROP_OCNS_TOKEN_URL = "oracle.cloud.notification.endPointUri";
    public static final String PROP_OCNS_TOKEN = "oracle.cloud.notification.token"; 
    public static final String PROP_MAIL_DEBUG = "mail.debug"; 
    /**
     * Timeout and retry properties are read only once, when initHttpClient first builds the
     * session's client; later changes to them do not reach that cached client.
     */
    public static final String PROP_HTTP_CONN_TIMEOUT = "oracle.cloud.notification.http.connect_timeout_mills"; 
    public static final String PROP_HTTP_READ_TIMEOUT = "oracle.cloud.notification.http.read_timeout_mills"; 
    public static final String PROP_HTTP_RETRYSCHEME = "oracle.cloud.notification.http.retry_intervals_mills";
    public static final String PROP_HTTP_RETRYMAXTIME = "oracle.cloud.notification.http.retry_max_time_mills";
    public static final String PROP_MAIL_FROM = "mail.smtp.from"; 
    public static final String PROP_CACHE_FLAGS = "oracle.cloud.notification.http.cache_flags";
    
    /**
     * attribute names used in a Map object returned by the Notification Service.
     */
    public static final String FOLDER_ATTR_MSGCOUNT = "messagesCount";
    /**
     * Keys of the maps built by getFolderListInHere; parent is also the query parameter name for
     * that listing, and items names the JSON array read from its response.
     */
    public static final String FOLDER_ATTR_PARENT = "parent";
    public static final String FOLDER_ATTR_ID = "id";
    public static final String FOLDER_ATTR_ITEMS = "items";
    public static final String FOLDER_ATTR_CANLINK = "canonicalLink";
    
    // Protocol names
    public static final String PROTOCOL_IMAP = "imap";
    public static final String PROTOCOL_SMTP = "smtp";
    

    /**
     * HTTP clients, one per JavaMail session. A session is held weakly, so a session no longer in
     * use is released with its client.
     */
    private static Map<javax.mail.Session, com.sun.jersey.api.client.Client> clientsBySession
            = Collections.synchronizedMap(new WeakHashMap<javax.mail.Session, com.sun.jersey.api.client.Client>());


    /**
     * Session whose client in clientsBySession serves every request; the map lookup in
     * getWebResourceBuilder finds a client only for a session that initHttpClient has seen.
     */
    private javax.mail.Session jmSession;
    /**
     * May be null when no credentials were given or found; then no credential header is sent, and
     * connect only pings.
     */
    private PasswordAuthentication credentials;

    /**
     * Endpoint taken from oracle.cloud.notification.endPointUri; its scheme and authority always
     * feed the request URL, and its path is used only while no account is set.
     */
    private URL baseTokenUrl;
    /**
     * Session token, sent on every request in the Authorization header.
     */
    private String token;

    /**
     * imap or smtp in any letter case; compared case-insensitively to choose the credential header
     * and the account type.
     */
    private String protocol;

    /**
     * Set by connect from the server's reply, or by setAccount; while non-null, request paths
     * resolve under its canonical link instead of the endpoint path plus /v1.
     */
    private EmailAccount account;

    /**
     * For only advanced users.  Use getInstance.
     * @param session
     * @param baseUrl
     * @param token
     * @param protocol
     * @param account
     * @param pa
     */
    private NotificationServiceRestClient(javax.mail.Session session, URL baseUrl, String token, String protocol, EmailAccount account, PasswordAuthentication pa){
        // Stores the arguments as given; the session-based getInstance does the property and
        // credential resolution before this is reached.
        this.baseTokenUrl = baseUrl;
        this.token = token;
        this.credentials = pa;
        this.protocol = protocol;
        this.account = account;
        this.jmSession = session;
    }

    /**
     * Plain construction step; the public overloads resolve URL, token and credentials first.
     */
    private static NotificationServiceRestClient getInstance(javax.mail.Session session, URL baseUrl, String token, String protocol, EmailAccount account, PasswordAuthentication pa){
        return new NotificationServiceRestClient(session, baseUrl, token, protocol, account, pa);
    }


    /**
     * Constructs a NotificationService client using the Javamail Session properties.
     * The following Javamail Session properties must be set
     *   "oracle.cloud.notification.endPointUri"
     *   "oracle.cloud.notification.token"
     * @param session JavaMail Session
     * @param protocol imap or smtp
     * @return a new NotificationServiceRestClient instance.
     * @throws MessagingException
     */
    public static NotificationServiceRestClient getInstance(javax.mail.Session session, String protocol, EmailAccount account) throws MessagingException{
        // Delegates with no explicit user or password, so credentials come from the session cache
        // or from the session's authenticator.
        return getInstance(session, protocol, account, null, null);
    }

    /**
     * Constructs a NotificationService client using the Javamail Session properties.
     * The following Javamail Session properties must be set
     *   "oracle.cloud.notification.endPointUri"
     *   "oracle.cloud.notification.token"
     * @param session JavaMail Session
     * @param protocol imap or smtp
     * @return a new NotificationServiceRestClient instance.
     * @throws MessagingException
     */
    public static NotificationServiceRestClient getInstance(javax.mail.Session session, String protocol, EmailAccount account, String user, String password) throws MessagingException{

        // Runs before the property checks, so the session gets a client even when getInstance then
        // fails.
        initHttpClient(session);

        String uri = session.getProperties().getProperty(PROP_OCNS_TOKEN_URL);
        String token = session.getProperties().getProperty(PROP_OCNS_TOKEN);

        // Both properties must be present and non-empty strings; a value stored as a non-String
        // object reads as null through getProperty and fails this check too.
        if(uri == null || uri.isEmpty() || token == null || token.isEmpty()){
            throw new MessagingException(PROP_OCNS_TOKEN_URL + " and " + PROP_OCNS_TOKEN+ " are required properties.");
        }

        URL httpUrl = null;
        try {
            httpUrl = new URL(uri);
        } catch (MalformedURLException e) {
            throw new MessagingException(PROP_OCNS_TOKEN_URL+"is invalid.", e);
        }

        // The key combines the protocol with the local host's InetAddress text, in the form
        // "name/address", so cached credentials are shared per protocol on one machine, not per
        // remote server.
        URLName urlName = null;
        try {
            // urlName is used as cache key by java mail.
            urlName = new URLName(protocol, InetAddress.getLocalHost().toString(), -1, null, null, null);
        } catch (UnknownHostException e) {
            throw new MessagingException("Unable to construct localhost address.", e);
        }

        PasswordAuthentication pa = null;

        // Explicit credentials take priority only when both user and password are non-empty;
        // otherwise the session's cached entry for urlName is tried, and, failing that, the
        // session's authenticator.
        if(user != null && !user.isEmpty() && password != null && !password.isEmpty()){
            pa = new PasswordAuthentication(user, password);
        }else{
			pa = session.getPasswordAuthentication(urlName);            
        }

        if (pa == null) {
            try {
                // requestPasswordAuthentication returns null when the session has no
                // authenticator; storing null under urlName then clears that cache entry, and the
                // client is built without credentials.
                pa = session.requestPasswordAuthentication(InetAddress.getLocalHost(), -1, protocol, null, null);
                session.setPasswordAuthentication(urlName, pa);
            } catch (UnknownHostException e) {
                throw new MessagingException("Cannot construct localhost address.", e);
            }
        }
        return NotificationServiceRestClient.getInstance(session, httpUrl, token, protocol, account, pa);
    }

    /*
     * Get a Jersey WebResource Builder configured with authorization.
     *
     * @param resourcePath path relative to the Notification Service Uri provided when this client was instantiated.
     */
    protected WebResource.Builder getWebResourceBuilder(String resourcePath) throws MessagingException{
        // Paths given here resolve under the API root; see the two-argument form for the rules.
        return getWebResourceBuilder(resourcePath, true );
    }

    /**
     * Builds a Jersey WebResource builder
     * @param resourcePath
     * @param apiRootRelativePath
     * @return
     * @throws MessagingException
     */
    protected WebResource.Builder getWebResourceBuilder(String resourcePath, boolean apiRootRelativePath) throws MessagingException{
        WebResource.Builder builder = null;
        String url = this.baseTokenUrl.toString();
        if(url.endsWith("/")){
            url = url.substring(0, url.length() - 1);
        }

        // Scheme plus authority, which keeps any user info and port but drops the path; the
        // account branch and the host-relative branch both build on this.
        String hostname = this.baseTokenUrl.getProtocol()+"://"+this.baseTokenUrl.getAuthority();

        if(apiRootRelativePath){
            if(this.account != null){
                url = hostname + this.account.getCanonicalLink() + resourcePath;
            }else{
                url = url + V1_RESOURCE + resourcePath;
            }
        }else{
            // url passed in starts with /v1 thus do not append v1
            url = hostname + resourcePath;
        }

        // The lookup relies on initHttpClient having registered a client for jmSession; for an
        // unregistered session it yields null, and this call fails.
        WebResource webResource = clientsBySession.get(this.jmSession).resource(url);

        // Release and build are fetched from BuildVersionProvider on each call and appended after
        // a fixed product prefix.
        String userAgent = "Oracle Cloud Notification Service Javamail/0.1"+
                                " version/"+BuildVersionProvider.getInstance().getRelease() +
                                " build/"+BuildVersionProvider.getInstance().getBuildVersion();

        // Every request starts as JSON in both directions; send and getFullMessage then replace
        // the content type with message/rfc822.
        builder = webResource.type("application/json")
                .accept("application/json")
                .header("User-Agent", userAgent)
                .header(AUTH_HEADER, X_ORACLE_AUTH + token);

        // With credentials, "user:password" is Base64-encoded and sent in the SMTP or IMAP header;
        // for example, user a with password b gives YTpi. Any other protocol fails here, but only
        // when credentials exist.
        if(credentials != null){
            try {
                if(PROTOCOL_SMTP.equalsIgnoreCase(this.protocol)){
                    builder = builder.header(XORCL_SMTP_AUTH_HEADER, new String(Base64.encode(credentials.getUserName()+":"+credentials.getPassword()), "UTF-8"));
                }else if(PROTOCOL_IMAP.equalsIgnoreCase(this.protocol)){
                    builder = builder.header(XORCL_IMAP_AUTH_HEADER, new String(Base64.encode(credentials.getUserName()+":"+credentials.getPassword()), "UTF-8"));
                }else{
                    throw new MessagingException("unable to determine protocol");
                }
            } catch (UnsupportedEncodingException e) {
                throw new MessagingException("unable to encode "+this.protocol+" credentials");
            }
        }
        return builder;
    }

    /**
     * Get the list of folders from the Notification Service
     * @param pattern The folder pattern to use to filter the list. As of now, only % is supported.
     * @param folder Parent folder
     * @return a list of folder attribute maps
     * @throws MessagingException
     */
    public List<Map<String,Object>> getFolderListInHere(String pattern, NotificationServiceFolder folder) throws MessagingException{
        // Only null or "%" passes, and both give the same result: the children of the given
        // folder.
        if(pattern != null && !pattern.equals("%")){
            throw new MessagingException("Unsupported pattern for listing folders: "+pattern);
        }
        List<Map<String,Object>> folders = null;
        ClientResponse res = null;
        try{
            // URLEncoder produces form encoding, so a space becomes +; replacing it with %20 suits
            // a URL, so "Sent Items" becomes parent=Sent%20Items. A literal + in a name is already
            // %2B and is unaffected. Encoding failures and transport errors are wrapped below.
            WebResource.Builder builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE+"?"+FOLDER_ATTR_PARENT+"="+URLEncoder.encode(folder.getFullName(), "UTF-8").replace("+", "%20"));
            res = builder.get(ClientResponse.class);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for getFolders", e);
        }

        // A 200 reply without an items array returns null, not an empty list, and items lacking an
        // id are skipped.
        if(res != null && (res.getStatus() == 200)){
            JsonNode node = res.getEntity(JsonNode.class);
            if(node != null){
                JsonNode itemNodes = node.get(FOLDER_ATTR_ITEMS);

                if(itemNodes != null){
                    // return java abstraction.
                    folders = new ArrayList<Map<String, Object>>();

                    Iterator<JsonNode> itItems = itemNodes.iterator();
                    JsonNode itemNode = null;
                    while(itItems.hasNext()){
                        itemNode = itItems.next();

                        if(itemNode != null && itemNode.get(FOLDER_ATTR_ID) != null){
                            Map<String,Object> folderData = new HashMap<String, Object>();
                            // Only the id and the message count are copied, as the nodes' text
                            // values, into plain maps keyed by the FOLDER_ATTR constants.
                            folderData.put(FOLDER_ATTR_ID, itemNode.get(FOLDER_ATTR_ID).getTextValue());
                            folderData.put(FOLDER_ATTR_MSGCOUNT, itemNode.get(FOLDER_ATTR_MSGCOUNT).getTextValue());

                            folders.add(folderData);
                        }
                    }
                }
            }
        }else{
            // A non-200 status, or no response, becomes a MessagingException whose message is the
            // response's text form; the other operations follow the same pattern with their own
            // accepted codes.
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }
            throw new MessagingException(message);

        }
        return folders;
    }


    /**
     * Get folder for a given name
     *
     * @param folderName
     * @param folder Parent folder
     * @return
     * @throws MessagingException
     */
    public Map<String,Object> getFolder(String folderName, NotificationServiceFolder folder) throws MessagingException {
        Map<String,Object> folderObj = null;
        ClientResponse res = null;

       try{
            // The name is encoded the same way as in getFolderListInHere, so spaces become %20.
            WebResource.Builder builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE+"/"+URLEncoder.encode(folderName, "UTF-8")
                .replace("+", "%20"));
           
            res = builder.get(ClientResponse.class);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for getFolder", e);
        }
       
       // The body is read into a raw Map of the JSON object. A 404 raises
       // MissingMessagingException instead of the generic exception used for other statuses.
       if(res != null && (res.getStatus() == 200)){
           
           folderObj = res.getEntity(Map.class);
           
       }else if(res != null && (res.getStatus() == 404)){
           throw new MissingMessagingException("Folder "+folderName+" not found" );
       }else {
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }
       return folderObj;
    }

    /**
     * Gets all the messages in a folder
     * @param notificationServiceFolder
     * @return All the messages with envelope details for a folder.
     * @throws MessagingException
     */
    public List<InboundEmailMessage> getAllMsgHeaders(NotificationServiceFolder notificationServiceFolder) throws MessagingException {
        // Pages are fetched until hasMore is false or null. The first request asks for up to 1000
        // messages, and each later request follows the previous page's nextLink as a host-relative
        // path, so the account or /v1 root is not added twice.
        List<InboundEmailMessage> returnList = new ArrayList<InboundEmailMessage>();

        InboundEmailMessages msgs = doGetMessages(notificationServiceFolder, null);
        if(msgs != null){
            returnList.addAll(msgs.getItems());
            while(msgs != null && msgs.getHasMore() != null && msgs.getHasMore()){
                msgs = doGetMessages(notificationServiceFolder, msgs.getNextLink().toString());
                if(msgs != null){
                    returnList.addAll(msgs.getItems());
                }
            }
        }else{
            // A first page with an empty body yields null rather than an empty list; an empty
            // later page just ends the loop.
            returnList = null;
        }

        return returnList;
    }

    /**
     * A null url means the first page of the folder's messages; otherwise url is a link supplied
     * by the server and used as is.
     */
    private InboundEmailMessages doGetMessages(NotificationServiceFolder notificationServiceFolder, String url) throws MessagingException{
        InboundEmailMessages emailMessages = null;
        ClientResponse res = null;
        try{
            WebResource.Builder builder = null;

            if(url == null){
                builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE+"/"+URLEncoder.encode(notificationServiceFolder.getFullName(), "UTF-8")
                    .replace("+", "%20")+MESSAGES_SUB_SUB_RESOURCE+"?limit=1000");
            }else{
                builder = getWebResourceBuilder(url, false);
            }
            res = builder.get(ClientResponse.class);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for getFolder", e);
        }
        if(res != null && (res.getStatus() == 200)){
            emailMessages = res.getEntity(InboundEmailMessages.class);
        }else{
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }
        return emailMessages;
    }

    /**
     * Connects to the Notification Service and sets the connected account
     *
     * @throws MessagingException
     */
    public EmailAccount connect() throws MessagingException{
        // Without credentials there is no account to register, so the call only confirms the token
        // with ping and returns null.
        if(credentials == null){
            ping(); //make sure the token is valid
            return null;
        }
        
        if(this.account != null){
            throw new MessagingException("Already connected."); // only one account per client is supported.
        }

        ClientResponse res = null;
        try{
            // The account body carries the session properties and a type derived from the
            // protocol.
            EmailAccount account = new EmailAccount();
            
            Properties sessionProps = this.jmSession.getProperties();
            
            Map<String, Object> accountProps = new HashMap<String,Object>(); 
            
            // filter out any non string properties and "oracle.cloud.notification.token"
            for(Map.Entry<Object,Object> e : sessionProps.entrySet()){
                // Values are forwarded unchanged, whatever their type; only the key must be a
                // String.
                if(e.getKey() instanceof String){
                    String key = (String)e.getKey();
                    if(!key.equalsIgnoreCase(PROP_OCNS_TOKEN)){
                        accountProps.put(key, e.getValue());
                    }    
                }
            }
            account.setJavaMailSessionProperties(accountProps);
            
            if(PROTOCOL_IMAP.equalsIgnoreCase(this.protocol)){
                account.setType(ACCOUNT_TYPE_IMAP);
            }else if(PROTOCOL_SMTP.equalsIgnoreCase(this.protocol)){
                account.setType(ACCOUNT_TYPE_SMTP);
            }else{
                throw new MessagingException("Unable to determine protocol.");
            }
   
            // No account is set at this point, so this posts to the endpoint path plus
            // /v1/emailAccounts.
            WebResource.Builder builder = getWebResourceBuilder(ACCOUNTS_RESOURCE);
            res = builder.post(ClientResponse.class, account);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for ping", e);
        }

        if(res != null && (res.getStatus() == 201) ){
            // 201 indicates success
            EmailAccount responseAcct = null;
            if(res.hasEntity()){
                responseAcct = res.getEntity(EmailAccount.class);
            }else{
                String location = res.getHeaders().getFirst("Location");
                if(location != null){
                    responseAcct = new EmailAccount();
                    URI locationUri;
                    try {
                        locationUri = new URI(location);
                        responseAcct.setCanonicalLink(locationUri.getPath());
                        // The id is the last segment after splitting the path on "/".
                        String id = locationUri.getPath().split("/")[locationUri.getPath().split("/").length-1];
                        responseAcct.setId(id);
                    } catch (URISyntaxException e) {
                        throw new MessagingException("unable to handle response from Notification Service", e);
                    }
                }

            }
            // From here on, every request of this client is routed under the account's canonical
            // link. If the 201 reply had neither a body nor a Location header, account stays null
            // and null is returned.
            this.account = responseAcct;
            return responseAcct;

        }else{
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }
    }

    /**
     * Validates the auth token.
     *
     * @throws MessagingException
     */
    public void ping() throws MessagingException{
        ClientResponse res = null;
        try{
            // The empty path targets the API root itself: the endpoint plus /v1, or the account's
            // canonical link once connected.
            WebResource.Builder builder = getWebResourceBuilder("");
            res = builder.get(ClientResponse.class);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for ping", e);
        }

        if(res != null && (res.getStatus() == 200) ){
            return;
        }else{
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }
    }

    /**
     * Hard delete deleted messages in the specified folder.
     *
     * @param folder
     */
    public void expunge(NotificationServiceFolder folder) throws MessagingException{
        ClientResponse res = null;

        try{
            String folderName = FOLDERS_SUB_RESOURCE+"/"+URLEncoder.encode(folder.getFullName(), "UTF-8").replace("+", "%20");
            FolderModifier modifier = new FolderModifier();
            modifier.setExpunge(true);

            // The request goes out as a POST with an X-HTTP-Method-Override header naming PATCH.
            // The body is a FolderModifier with expunge true; its name, id and parent stay null
            // and are omitted by the mapper's NON_NULL setting.
            WebResource.Builder builder = getWebResourceBuilder(folderName).header("X-HTTP-Method-Override", "PATCH");

            res = builder.post(ClientResponse.class, modifier);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for ping", e);
        }

        // Both 200 and 204 count as success.
        if(res != null && (res.getStatus() == 204 || res.getStatus() == 200) ){
            return;
        }else{
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }
    }
    
    /**
     * Send an email with the supplied recipient list
     * @param msg Message object to send
     * @param recipients If null, just use recipients from the MimeMessage object.
     * @throws MessagingException
     */
    public void send(javax.mail.Message msg, javax.mail.Address[] recipients) throws MessagingException{
        //check recipients and merge with msg recipients
        if(recipients != null){
            // Recipients already on the message, snapshotted before any are added; this is an
            // empty list when the message has none.
            List<Address> msgRecipients = Collections.emptyList();
            if(msg.getAllRecipients() != null){
                msgRecipients = Arrays.asList(msg.getAllRecipients());
            }
            
            // Each extra recipient must be non-null and of type rfc822, as InternetAddress
            // reports; a news address, for instance, stops the send before anything is posted, but
            // recipients before the failing index have already been added. New ones are added as
            // TO, and one already present under any recipient type is skipped.
            for(int i=0;i<recipients.length;i++){
                if(recipients[i] == null){
                    throw new SendFailedException("null address at index "+i);
                }else if(!recipients[i].getType().equalsIgnoreCase("rfc822")){
                    // check for invalid email address.
                    throw new SendFailedException("invalid email address at index "+i);
                }else{
                    boolean addRecipient = true;
                    
                    for(Address a : msgRecipients){
                        if(a.equals(recipients[i])){
                            addRecipient = false;
                            break;
                        }
                    }
                    if(addRecipient){
                        msg.addRecipient(javax.mail.Message.RecipientType.TO, recipients[i]);
                    }
                }
            }
        }
        
        ClientResponse clientResponse = null;
        
        WebResource.Builder wrBuilder = null;
       
         try{
            // type replaces the JSON content type set by getWebResourceBuilder, because the body
            // is raw MIME text.
            wrBuilder = getWebResourceBuilder(OUTBOX_RESOURCE).type(CT_RFC822_HVAL);
            wrBuilder = wrBuilder.header(REQID_HEADER, UUID.randomUUID()); // Request ID to uniquely identify this request
            
            wrBuilder = wrBuilder.header(AUTOVERIF_HEADER,"True"); // tell the server to allow sending as any valid email address value
            wrBuilder = wrBuilder.header(FALLBACK_HEADER,"True");
            
            // we must specify a envelope from when the from is different from the from in smtp.
            String envFrom = this.jmSession.getProperty(PROP_MAIL_FROM);
            // The header is added only when mail.smtp.from is set in the session.
            if(envFrom != null){ 
                wrBuilder = wrBuilder.header(ENVFROM_HEADER, envFrom);
            }
        }catch(Exception e){
            throw new MessagingException("Unable to build notification service request", e);
        }
        
        // Write Message
        try{
            // write the MimeMessage to an OutputStream and post.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The message is written out in full, and the bytes are decoded as UTF-8 into the
            // string that is posted. A failure while writing or posting surfaces as
            // SendFailedException.
            msg.writeTo(baos);
            clientResponse = wrBuilder.post(ClientResponse.class,baos.toString("UTF-8"));

        }catch(Exception e){
            throw new SendFailedException("Unable to post to NotificaitonService.", e);
        }
        
        // Only 202 counts as success; a 200 or 201 reply still throws.
        if(clientResponse == null || clientResponse.getStatus() != 202){
            String message = "No response received.";
 
            if(clientResponse != null){
                message = clientResponse.toString();
            }
            throw new MessagingException(message);
        }
   }

    public javax.mail.Session getSession() {
        return jmSession;
    }

    /**
     * The new session needs a client registered in clientsBySession, or the next request fails in
     * getWebResourceBuilder.
     */
    public void setSession(javax.mail.Session jmSession) {
        this.jmSession = jmSession;
    }

    /**
     * Get only the MIME envelope details. This is just a call to get with no params on the server.
     * @param messageWrapper
     * @return
     * @throws MessagingException
     */
    public InboundEmailMessage getlightMessage(MessageWrapper messageWrapper) throws MessagingException {
        InboundEmailMessage msg = null;
        ClientResponse res = null;
        try{
            // The path is /folders/NAME/messages/ID; the folder name is encoded, and the id is
            // appended without encoding.
            WebResource.Builder builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE
                    +"/"+URLEncoder.encode(messageWrapper.getFolder().getFullName(), "UTF-8").replace("+", "%20")
                    +MESSAGES_SUB_SUB_RESOURCE+"/"+messageWrapper.getId());

            res = builder.get(ClientResponse.class);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for getlightMessage", e);
        }
        if(res != null && (res.getStatus() == 200)){
            msg = res.getEntity(InboundEmailMessage.class);
        }else{
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }

        return msg;
    }

    /**
     * Downloads the raw source from the message's /source path and parses it into a MimeMessage
     * bound to this client's session.
     */
    public MimeMessage getFullMessage(MessageWrapper messageWrapper) throws MessagingException {
        ClientResponse res = null;
        
        try{
            WebResource.Builder builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE
                    +"/"+URLEncoder.encode(messageWrapper.getFolder().getFullName(), "UTF-8").replace("+", "%20")
                    +MESSAGES_SUB_SUB_RESOURCE+"/"+messageWrapper.getId()
                    +SOURCE_SUB_SUB_SUB_RESOURCE).type(CT_RFC822_HVAL);
 
            res = builder.get(ClientResponse.class);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for "+SOURCE_SUB_SUB_SUB_RESOURCE, e);
        }
        
        javax.mail.internet.MimeMessage msg = null;
        if(res != null && (res.getStatus() == 200)){
            InputStream inputStream = res.getEntity(InputStream.class);
            
            if(inputStream != null){
                // The MimeMessage constructor parses the stream before the response is closed on
                // the next line, so the message does not depend on the open connection.
                msg = new javax.mail.internet.MimeMessage(getSession(), inputStream);
                res.close();
            }else{
                throw new MessagingException("no message returned from backend for : "+messageWrapper.toString());
            }
            
        }else{
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }

        return msg;
    }

    /**
     * Create the specified folder
     * @param folder
     * @throws MessagingException
     */
    public void createFolder(Folder folder, int type) throws MessagingException {
        ClientResponse res = null;
        try{
            // The body holds the folder name and, when a parent exists, a nested FolderModifier
            // whose id is the parent's full name; creating Archive under Inbox posts name Archive
            // and parent id Inbox. Because expunge is a primitive, it is always sent, as false
            // here.
            FolderModifier modifier = new FolderModifier();
            modifier.setName(folder.getName());

            if(folder.getParent() != null){
                FolderModifier parent = new FolderModifier();
                parent.setId(folder.getParent().getFullName());
                modifier.setParent(parent);
            }

            WebResource.Builder builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE);
            res = builder.post(ClientResponse.class, modifier);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for "+FOLDERS_SUB_RESOURCE, e);
        }

        // Only 201 counts as success.
        if(res != null){
            if(res.getStatus() != 201){
                throw new MessagingException(res.toString());
            }
        }else{
            throw new MessagingException("no response returned from backend.");
        }

    }


    /**
     * Change flags on a message (mark it as deleted, read/unread, flagged or draft)
     * @param flags
     * @param msgWrapper
     * @throws MessagingException
     */
    public void updateFlags(FlagModifier flags, MessageWrapper msgWrapper) throws MessagingException {
        ClientResponse res = null;
        try{
            // The body is the FlagModifier; under the client's NON_NULL setting only the flags
            // that were set are sent, so setIsRead(true) alone posts just isRead.
            WebResource.Builder builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE
                    +"/"+URLEncoder.encode(msgWrapper.getFolder().getFullName(), "UTF-8").replace("+", "%20")
                    +MESSAGES_SUB_SUB_RESOURCE+"/"+msgWrapper.getId())
                    .header("X-HTTP-Method-Override", "PATCH");

            res = builder.post(ClientResponse.class, flags);
        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for "+MESSAGES_SUB_SUB_RESOURCE, e);
        }

        if(res != null){
            // 200 and 204 count as success; a missing response is reported with the message
            // wrapper's text.
            if(res.getStatus() != 200 && res.getStatus() != 204){
                throw new MessagingException(res.toString());
            }
        }else{
            throw new MessagingException("no message returned from backend for : "+msgWrapper.toString());
        }
    }

     /**
     * Copy a message to another folder
     */
    public void copyMessage(MessageWrapper messageWrapper, NotificationServiceFolder targetFolder) throws MessagingException {
        ClientResponse res = null;

        // Copying takes two requests: the source message is fetched first only to learn its
        // canonical link, which becomes the copy body posted to the target folder.
        InboundEmailMessage lightMessage = getlightMessage(messageWrapper);

        MessageCopier messageCopier = new MessageCopier();
        messageCopier.setSourceMessageLink(lightMessage.getCanonicalLink());

        try{
            WebResource.Builder builder = getWebResourceBuilder(FOLDERS_SUB_RESOURCE+"/"+
                    URLEncoder.encode(targetFolder.getFullName(), "UTF-8").replace("+", "%20"));
            res = builder.post(ClientResponse.class, messageCopier);

        }catch(Exception e){
            throw new MessagingException("Exception when building WebResourceBuilder for copyMessage", e);
        }
       // Only 201 counts as success.
       if(res != null && (res.getStatus() == 201)){
           // success
       }else{
            String message = "No response received.";

            if(res != null){
                message = res.toString();
            }

            throw new MessagingException(message);
        }

    }

    /**
     * One client/connection per JavaMail session.
     * @param session
     */
    private static synchronized void initHttpClient(javax.mail.Session session){
        // Synchronized together with the containsKey check, so concurrent getInstance calls on one
        // session create only one client. Reads in getWebResourceBuilder take the map's own lock,
        // not this one.
        if(!clientsBySession.containsKey(session)){
            // mail.debug may be a Boolean object or a string. getProperty returns null for
            // non-String values, so a Boolean keeps its value, while a string such as "true" is
            // parsed; any other string means false.
            Boolean debug = null;
            Object obj = session.getProperties().get(PROP_MAIL_DEBUG);

            if(obj != null && obj instanceof Boolean){
                debug = (Boolean)obj;
            }
            if(session.getProperties().getProperty(PROP_MAIL_DEBUG) != null){
                debug = Boolean.parseBoolean(session.getProperties().getProperty(PROP_MAIL_DEBUG));
            }

		
            // The timeouts and the retry total accept a String or an Integer value. A non-numeric
            // string throws NumberFormatException out of getInstance, and values of other types
            // are ignored so that the defaults apply.
            Integer httpConnectTimeout = null;
            obj = session.getProperties().get(PROP_HTTP_CONN_TIMEOUT);
            if(obj != null && obj instanceof String){
                httpConnectTimeout = Integer.parseInt((String)obj);
            }else if(obj != null && obj instanceof Integer){
                httpConnectTimeout = (Integer)obj;
            }

            Integer httpReadTimeout = null;
            obj = session.getProperties().get(PROP_HTTP_READ_TIMEOUT);
            if(obj != null && obj instanceof String){
                httpReadTimeout = Integer.parseInt((String) obj);
            }else if(obj != null && obj instanceof Integer){
                httpReadTimeout = (Integer)obj;
            }

            // The retry scheme is passed on as a raw string; only String values are picked up.
            String httpRetryScheme = null;
            if(session.getProperties().getProperty(PROP_HTTP_RETRYSCHEME) != null){
                httpRetryScheme = session.getProperties().getProperty(PROP_HTTP_RETRYSCHEME);
            }

            Integer httpRetryMaxTotal = null;
            obj = session.getProperties().get(PROP_HTTP_RETRYMAXTIME);
            if(obj != null && obj instanceof String){
                httpRetryMaxTotal = Integer.parseInt((String) obj);
            }else if(obj != null && obj instanceof Integer){
                httpRetryMaxTotal = (Integer)obj;
            }


            Client client = NotificationServiceRestClient.getNewDefaultClient(debug, httpConnectTimeout, httpReadTimeout, httpRetryScheme, httpRetryMaxTotal);
            // The client is stored against the session only after it is fully configured.
            clientsBySession.put(session, client);
        }
    }

    /**
     * Builds a Jersey client that maps JSON with Jackson and applies the session's timeout,
     * logging and retry settings.
     */
    private static Client getNewDefaultClient(Boolean debug, Integer httpConnectTimeout, Integer httpReadTimeout, String httpRetryScheme, Integer httpRetryMaxTotal) {
        ClientConfig clientConfig = new DefaultClientConfig();

        // Configure Jackson    
        ObjectMapper om = new ObjectMapper();
        // Null fields are left out of request bodies, which lets FlagModifier and FolderModifier
        // send partial updates. Unknown fields in responses are ignored instead of failing
        // deserialization.
        om.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        om.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JacksonJsonProvider jsonProvider = new JacksonJaxbJsonProvider();
        jsonProvider.setMapper(om);

        // JacksonJaxbJsonProvider reads JAXB annotations as well as Jackson ones, so the
        // @XmlRootElement beans and the raw maps both go through this mapper.
        clientConfig.getSingletons().add(jsonProvider);
        clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

        Client client = Client.create(clientConfig);

        // Each timeout defaults to 30000 ms when unset.
        client.setConnectTimeout(httpConnectTimeout != null ? httpConnectTimeout : 30000);
        client.setReadTimeout(httpReadTimeout != null ? httpReadTimeout : 30000);
        client.setFollowRedirects(true);
        // With debug on, requests and responses are logged to standard output.
        if(debug != null && debug){
            client.addFilter(new LoggingFilter(System.out));
        }
        // When the session gives no retry settings, the retry filter gets the scheme
        // "1000,5000,9000" and a total of 20000, plus the same debug flag.
        client.addFilter(new RetryHttpRequestFilter(true, 
                httpRetryScheme!= null ? httpRetryScheme : "1000,5000,9000", 
                httpRetryMaxTotal!=null ? httpRetryMaxTotal : 20000, 
                debug!=null && debug));
        return client;
    }

    public EmailAccount getAccount() {
        return account;
    }

    /**
     * Replacing the account reroutes later requests under the new canonical link; setting null
     * returns them to the endpoint path plus /v1 and lets connect run again.
     */
    public void setAccount(EmailAccount account) {
        this.account = account;
    }

    /**
     * JSON body for updateFlags; the Boolean wrappers let an unset flag stay null, so it is
     * omitted from the request.
     */
    @XmlRootElement
    public static class FlagModifier {
        private Boolean isRead;
        private Boolean isDeleted;
        private Boolean isFlagged;
        private Boolean isDraft;


        public Boolean getIsRead() {
            return isRead;
        }

        public void setIsRead(Boolean isRead) {
            this.isRead = isRead;
        }

        public Boolean getIsDeleted() {
            return isDeleted;
        }

        public void setIsDeleted(Boolean isDeleted) {
            this.isDeleted = isDeleted;
        }

        public Boolean getIsFlagged() {
            return isFlagged;
        }

        public void setIsFlagged(Boolean isFlagged) {
            this.isFlagged = isFlagged;
        }

        public Boolean getIsDraft() {
            return isDraft;
        }

        public void setIsDraft(Boolean isDraft) {
            this.isDraft = isDraft;
        }
    }

    /**
     * JSON body for copyMessage, holding the canonical link of the message to copy.
     */
    @XmlRootElement
    public static class MessageCopier {
        private String sourceMessageLink;

        public String getSourceMessageLink() {
            return sourceMessageLink;
        }

        public void setSourceMessageLink(String sourceMessageLink) {
            this.sourceMessageLink = sourceMessageLink;
        }
    }

    /**
     * JSON body for folder changes: expunge is used by expunge, name and parent by createFolder,
     * and id only on a nested parent reference.
     */
    @XmlRootElement
    public static class FolderModifier {
        private boolean expunge;
        private String name;
        private String id;
        /**
         * A parent reference carries only its id, though its primitive expunge is still sent as
         * false.
         */
        private FolderModifier parent;

        public boolean isExpunge() {
            return expunge;
        }

        public void setExpunge(boolean expunge) {
            this.expunge = expunge;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public FolderModifier getParent() {
            return parent;
        }

        public void setParent(FolderModifier parent) {
            this.parent = parent;
        }
    }
    
}

/*
 * Serves an HTTP API on the loopback address from one handler that takes requests one at a time,
 * checks a fixed token in the Authorization header, routes on the method (or the
 * X-HTTP-Method-Override header) and the decoded path segments, and answers with JSON or raw
 * message bytes. Sending parses the message with JavaMail, drops the Bcc header and stores one
 * copy per recipient in the INBOX of a mailbox keyed by address, made on first use. Creating an
 * account decodes a Base64 user:password header, keeps the first password given for each user and
 * maps a new id to that user's mailbox, so later /v1/emailAccounts/{id}/... paths reach it. Plain
 * /v1 paths use a separate mailbox that no send fills. Folder ids are full slash-joined names, and
 * message ids and account ids come from one shared counter.
 */
package notificationservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A stand-in for the notification service's REST API, written from the calls of
 * NotificationServiceRestClient. It is not the service: it holds mailboxes in memory, one for
 * each user name, and serves them on localhost only.
 *
 * Start: NotificationServiceStub port token pageSize (port 0 picks a free one; pageSize is the
 * most messages it puts on one page).
 */
public class NotificationServiceStub implements HttpHandler {

    private static final List<String> FLAGS = Arrays.asList("isRead", "isDeleted", "isDraft", "isFlagged");

    /**
     * One message: the raw RFC 822 source, the fields parsed from it, and the four flags.
     */
    static class StoredMessage {
        final long id;
        final byte[] source;
        final MimeMessage parsed;
        final Map<String, Boolean> flags = new HashMap<String, Boolean>();

        StoredMessage(long id, byte[] source, Session session) throws Exception {
            this.id = id;
            this.source = source;
            this.parsed = new MimeMessage(session, new ByteArrayInputStream(source));
            for (String flag : FLAGS) {
                flags.put(flag, false);
            }
        }
    }

    /**
     * Folders by full name, with '/' between levels; INBOX is made with the mailbox.
     */
    static class Mailbox {
        final Map<String, List<StoredMessage>> folders = new LinkedHashMap<String, List<StoredMessage>>();

        Mailbox() {
            folders.put("INBOX", new ArrayList<StoredMessage>());
        }
    }

    /**
     * What a path names: the mailbox, the root it was reached under, and the rest of the path.
     */
    static class Target {
        Mailbox mailbox;
        String root;
        List<String> rest;
    }

    private final String token;
    private final int pageSize;
    private final ObjectMapper json = new ObjectMapper();
    private final Session mailSession = Session.getInstance(new Properties());
    private final Mailbox plainMailbox = new Mailbox();
    private final Map<String, Mailbox> mailboxes = new HashMap<String, Mailbox>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Mailbox> accounts = new HashMap<String, Mailbox>();
    private long nextId = 1;

    public NotificationServiceStub(String token, int pageSize) {
        this.token = token;
        this.pageSize = pageSize;
    }

    public static HttpServer start(int port, String token, int pageSize) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new NotificationServiceStub(token, pageSize));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("Notification service stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!("X-OCNS-TOKEN token=" + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, null);
            } else {
                route(ex);
            }
        } catch (Exception e) {
            reply(ex, 400, null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        if (ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") != null) {
            method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        }
        List<String> path = segments(ex.getRequestURI().getRawPath());
        if (path.size() == 2 && path.get(1).equals("emailAccounts") && method.equals("POST")) {
            createAccount(ex);
            return;
        }
        Target t = resolve(path);
        if (t == null) {
            reply(ex, 404, null);
            return;
        }
        List<String> rest = t.rest;
        String key = method + " " + (rest.isEmpty() ? "" : rest.get(0)) + " " + rest.size();
        List<StoredMessage> folder = rest.size() > 1 ? t.mailbox.folders.get(rest.get(1)) : null;
        StoredMessage message = rest.size() > 3 ? find(folder, rest.get(3)) : null;

        if (key.equals("GET  0")) {
            reply(ex, 200, null);
        } else if (key.equals("POST emailOutbox 1")) {
            send(ex);
        } else if (key.equals("GET folders 1")) {
            listFolders(ex, t.mailbox);
        } else if (key.equals("POST folders 1")) {
            createFolder(ex, t.mailbox);
        } else if (!key.startsWith("GET folders") && !key.startsWith("POST folders") && !key.startsWith("PATCH folders")) {
            reply(ex, 404, null);
        } else if (folder == null || (rest.size() > 3 && message == null)) {
            reply(ex, 404, null);
        } else if (key.equals("GET folders 2")) {
            reply(ex, 200, folderJson(t.mailbox, rest.get(1)));
        } else if (key.equals("PATCH folders 2")) {
            if (Boolean.TRUE.equals(body(ex).get("expunge"))) {
                for (Iterator<StoredMessage> it = folder.iterator(); it.hasNext();) {
                    if (it.next().flags.get("isDeleted")) {
                        it.remove();
                    }
                }
            }
            reply(ex, 204, null);
        } else if (key.equals("POST folders 2")) {
            copy(ex, folder);
        } else if (key.equals("GET folders 3") && rest.get(2).equals("messages")) {
            page(ex, t, folder);
        } else if (key.equals("GET folders 4")) {
            reply(ex, 200, messageJson(t.root, rest.get(1), message));
        } else if (key.equals("PATCH folders 4")) {
            Map<String, Object> changes = body(ex);
            for (String flag : FLAGS) {
                if (changes.get(flag) != null) {
                    message.flags.put(flag, (Boolean) changes.get(flag));
                }
            }
            reply(ex, 204, null);
        } else if (key.equals("GET folders 5") && rest.get(4).equals("source")) {
            reply(ex, 200, message.source);
        } else {
            reply(ex, 404, null);
        }
    }

    /**
     * POST /v1/emailAccounts: binds a new account to the mailbox of the user in the auth header.
     */
    private void createAccount(HttpExchange ex) throws Exception {
        String type = (String) body(ex).get("type");
        String header = "transient_imap".equals(type) ? "X-Oracle-Notification-Imap-Auth"
            : "transient_smtp".equals(type) ? "X-Oracle-Notification-Smtp-Auth" : null;
        String auth = header == null ? null : ex.getRequestHeaders().getFirst(header);
        if (auth == null) {
            reply(ex, 400, null);
            return;
        }
        String[] credentials = new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8).split(":", 2);
        if (passwords.containsKey(credentials[0]) && !passwords.get(credentials[0]).equals(credentials[1])) {
            reply(ex, 401, null);
            return;
        }
        passwords.put(credentials[0], credentials[1]);
        String id = Long.toString(nextId++);
        accounts.put(id, mailbox(credentials[0]));
        Map<String, Object> account = new LinkedHashMap<String, Object>();
        account.put("id", id);
        account.put("type", type);
        account.put("canonicalLink", "/v1/emailAccounts/" + id);
        ex.getResponseHeaders().set("Location", "/v1/emailAccounts/" + id);
        reply(ex, 201, account);
    }

    /**
     * POST R/emailOutbox: puts a copy into the INBOX of each To, Cc and Bcc address.
     */
    private void send(HttpExchange ex) throws Exception {
        MimeMessage msg = new MimeMessage(mailSession, ex.getRequestBody());
        Address[] recipients = msg.getAllRecipients();
        if (recipients == null || recipients.length == 0) {
            reply(ex, 400, null);
            return;
        }
        msg.removeHeader("Bcc");
        if (ex.getRequestHeaders().getFirst("X-Oracle-Mail-From") != null) {
            msg.setHeader("Return-Path", "<" + ex.getRequestHeaders().getFirst("X-Oracle-Mail-From") + ">");
        }
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        msg.writeTo(source);
        for (Address recipient : recipients) {
            mailbox(((InternetAddress) recipient).getAddress()).folders.get("INBOX")
                .add(new StoredMessage(nextId++, source.toByteArray(), mailSession));
        }
        reply(ex, 202, null);
    }

    /**
     * GET R/folders?parent=NAME: the folders directly under NAME; an empty NAME means the top.
     */
    private void listFolders(HttpExchange ex, Mailbox mailbox) throws Exception {
        String parent = query(ex, "parent", "");
        if (!parent.isEmpty() && !mailbox.folders.containsKey(parent)) {
            reply(ex, 404, null);
            return;
        }
        List<Object> items = new ArrayList<Object>();
        for (String name : mailbox.folders.keySet()) {
            if (parentOf(name).equals(parent)) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("id", name);
                item.put("messagesCount", mailbox.folders.get(name).size());
                items.add(item);
            }
        }
        reply(ex, 200, Collections.singletonMap("items", items));
    }

    /**
     * POST R/folders: makes the folder under its parent, or at the top level.
     */
    private void createFolder(HttpExchange ex, Mailbox mailbox) throws Exception {
        Map<String, Object> request = body(ex);
        Map<?, ?> parent = (Map<?, ?>) request.get("parent");
        String name = (String) request.get("name");
        if (parent != null) {
            if (!mailbox.folders.containsKey(parent.get("id"))) {
                reply(ex, 404, null);
                return;
            }
            name = parent.get("id") + "/" + name;
        }
        if (mailbox.folders.containsKey(name)) {
            reply(ex, 409, null);
            return;
        }
        mailbox.folders.put(name, new ArrayList<StoredMessage>());
        reply(ex, 201, folderJson(mailbox, name));
    }

    /**
     * POST R/folders/{name}: copies the message that sourceMessageLink names into the folder.
     */
    private void copy(HttpExchange ex, List<StoredMessage> folder) throws Exception {
        Target source = resolve(segments(String.valueOf(body(ex).get("sourceMessageLink"))));
        StoredMessage original = null;
        if (source != null && source.rest.size() == 4 && source.rest.get(0).equals("folders")
            && source.rest.get(2).equals("messages")) {
            original = find(source.mailbox.folders.get(source.rest.get(1)), source.rest.get(3));
        }
        if (original == null) {
            reply(ex, 404, null);
            return;
        }
        StoredMessage copy = new StoredMessage(nextId++, original.source, mailSession);
        copy.flags.putAll(original.flags);
        folder.add(copy);
        reply(ex, 201, null);
    }

    /**
     * GET R/folders/{name}/messages?limit=N&offset=K: one page of the folder's messages.
     */
    private void page(HttpExchange ex, Target t, List<StoredMessage> folder) throws Exception {
        int limit = Integer.parseInt(query(ex, "limit", Integer.toString(pageSize)));
        int offset = Integer.parseInt(query(ex, "offset", "0"));
        int end = Math.min(folder.size(), offset + Math.min(limit, pageSize));
        List<Object> items = new ArrayList<Object>();
        for (int i = offset; i < end; i++) {
            items.add(messageJson(t.root, t.rest.get(1), folder.get(i)));
        }
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("items", items);
        page.put("hasMore", end < folder.size());
        if (end < folder.size()) {
            page.put("nextLink", t.root + "/folders/" + encode(t.rest.get(1)) + "/messages?limit=" + limit + "&offset=" + end);
        }
        reply(ex, 200, page);
    }

    private Map<String, Object> folderJson(Mailbox mailbox, String name) {
        Map<String, Object> folder = new LinkedHashMap<String, Object>();
        folder.put("id", name);
        folder.put("name", name.substring(name.lastIndexOf('/') + 1));
        folder.put("messagesCount", mailbox.folders.get(name).size());
        if (!parentOf(name).isEmpty()) {
            folder.put("parent", Collections.singletonMap("id", parentOf(name)));
        }
        return folder;
    }

    private Map<String, Object> messageJson(String root, String folder, StoredMessage m) throws Exception {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", m.id);
        j.put("messageId", m.parsed.getMessageID());
        j.put("subject", m.parsed.getSubject());
        Date sent = m.parsed.getSentDate();
        j.put("sentOn", sent == null ? null : sent.getTime());
        j.put("from", addresses(m.parsed.getFrom()));
        j.put("to", addresses(m.parsed.getRecipients(RecipientType.TO)));
        j.put("cc", addresses(m.parsed.getRecipients(RecipientType.CC)));
        j.putAll(m.flags);
        j.put("canonicalLink", root + "/folders/" + encode(folder) + "/messages/" + m.id);
        return j;
    }

    private static List<Object> addresses(Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        List<Object> list = new ArrayList<Object>();
        for (Address a : addresses) {
            Map<String, Object> address = new LinkedHashMap<String, Object>();
            address.put("displayName", ((InternetAddress) a).getPersonal());
            address.put("emailAddress", ((InternetAddress) a).getAddress());
            list.add(address);
        }
        return list;
    }

    /**
     * Plain /v1/... acts on the stand-in's own mailbox, /v1/emailAccounts/{id}/... on the account's.
     */
    private Target resolve(List<String> path) {
        if (path.isEmpty() || !path.get(0).equals("v1")) {
            return null;
        }
        Target t = new Target();
        if (path.size() > 2 && path.get(1).equals("emailAccounts")) {
            t.mailbox = accounts.get(path.get(2));
            t.root = "/v1/emailAccounts/" + encode(path.get(2));
            t.rest = path.subList(3, path.size());
        } else {
            t.mailbox = plainMailbox;
            t.root = "/v1";
            t.rest = path.subList(1, path.size());
        }
        return t.mailbox == null ? null : t;
    }

    private Mailbox mailbox(String user) {
        if (!mailboxes.containsKey(user)) {
            mailboxes.put(user, new Mailbox());
        }
        return mailboxes.get(user);
    }

    private static StoredMessage find(List<StoredMessage> folder, String id) {
        for (int i = 0; folder != null && i < folder.size(); i++) {
            if (Long.toString(folder.get(i).id).equals(id)) {
                return folder.get(i);
            }
        }
        return null;
    }

    private static String parentOf(String name) {
        return name.lastIndexOf('/') < 0 ? "" : name.substring(0, name.lastIndexOf('/'));
    }

    /**
     * Each segment of the raw path decoded on its own, so that %2F stays inside a folder name.
     */
    private static List<String> segments(String rawPath) throws IOException {
        List<String> segments = new ArrayList<String>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
        }
        return segments;
    }

    private static String encode(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(HttpExchange ex, String name, String otherwise) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return otherwise;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> body(HttpExchange ex) throws IOException {
        return json.readValue(ex.getRequestBody(), Map.class);
    }

    private void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : json.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "message/rfc822" : "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}

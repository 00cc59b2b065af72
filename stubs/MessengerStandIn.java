/*
 * Stand-in for the outside services that MSNPhttp talks to, for running and testing it on this
 * machine: not the real services. It plays the messenger service's HTTP gateway (notification
 * server and switchboards, on 127.0.0.1:80) and the Passport login (HTTPS, on 127.0.0.1:443),
 * with the accounts and contact lists of stubs/accounts.txt.
 *
 * Start: java stubs/MessengerStandIn.java [accounts file] [key store]
 * The MIDlet's JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and trusts its key pair with
 * -Djavax.net.ssl.trustStore=stubs/passport.p12 -Djavax.net.ssl.trustStorePassword=standin; the key
 * store is made with the JDK's keytool when there is none.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MessengerStandIn {
    /** The client key that MSNPhttp hashes the challenge with; QRY is checked against it. */
    static final String CLIENT_KEY = "YOUR_CLIENT_KEY";
    static final char[] STORE_PASSWORD = "standin".toCharArray();

    static class Account {
        String email, password, nickname;
        List<String> contacts = new ArrayList<>();
        List<String> blocked = new ArrayList<>();
    }

    static class Session {
        String id, email, status, challenge;
        boolean ns;
        Account account;
        Switchboard switchboard;
        StringBuilder queue = new StringBuilder();
    }

    static class Switchboard {
        String id;
        List<Session> members = new ArrayList<>();
        Map<String, StringBuilder> invited = new LinkedHashMap<>();
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Switchboard> switchboards = new HashMap<>();
    static final Map<String, String> tickets = new HashMap<>();
    static final Map<String, String[]> auths = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int nextId = 0;
    static int version = 0;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/accounts.txt", args.length > 1 ? args[1] : "stubs/passport.p12");
        System.out.println("Gateway on 127.0.0.1:80, Passport on 127.0.0.1:443");
    }

    public static void start(String accountsFile, String keyStore) throws Exception {
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] t = line.trim().split("\\s+");
            if (t.length < 3 || t[0].startsWith("#")) {
                continue;
            }
            Account a = new Account();
            a.email = t[0];
            a.password = t[1];
            a.nickname = t[2];
            for (int i = 3; i < t.length; i++) {
                String contact = t[i].replace("!", "");
                a.contacts.add(contact);
                if (t[i].endsWith("!")) {
                    a.blocked.add(contact);
                }
            }
            accounts.put(a.email, a);
        }

        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        gateway.createContext("/gateway/gateway.dll", MessengerStandIn::gateway);
        gateway.start();

        if (!new File(keyStore).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "passport", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=nexus.passport.com", "-ext", "SAN=dns:nexus.passport.com",
                    "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", new String(STORE_PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer passport = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        passport.setHttpsConfigurator(new HttpsConfigurator(ssl));
        passport.createContext("/", MessengerStandIn::passport);
        passport.start();
    }

    //////// Passport

    static void passport(HttpExchange x) throws IOException {
        String host = hostOf(x);
        int code = HttpURLConnection.HTTP_OK;
        if (x.getRequestURI().getPath().equals("/rdr/pprdr.asp")) {
            x.getResponseHeaders().set("PassportURLs", "DARealm=Passport.Net,DALogin=" + host + "/login2.srf,DAReg=" + host + "/reg.srf");
        } else {
            Map<String, String> fields = new HashMap<>();
            String authorization = x.getRequestHeaders().getFirst("Authorization");
            for (String field : (authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1)).split(",")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    fields.put(field.substring(0, eq), field.substring(eq + 1));
                }
            }
            Account a = accounts.get(fields.get("sign-in"));
            if (a != null && a.password.equals(fields.get("pwd"))) {
                String ticket = "t=" + token() + "&p=" + token();
                synchronized (sessions) {
                    tickets.put(ticket, a.email);
                }
                x.getResponseHeaders().set("Authentication-Info", "Passport1.4 da-status=success,from-PP='" + ticket + "',ru=http://messenger.msn.com");
            } else {
                code = HttpURLConnection.HTTP_UNAUTHORIZED;
                x.getResponseHeaders().set("WWW-Authenticate", "Passport1.4 da-status=failed");
            }
        }
        x.sendResponseHeaders(code, -1);
        x.close();
    }

    //////// Gateway

    static void gateway(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String host = hostOf(x);
        StringBuilder out = new StringBuilder();
        String id;
        synchronized (sessions) {
            Session s;
            if ("open".equals(query.get("Action"))) {
                s = new Session();
                s.id = Integer.toString(++nextId);
                s.ns = "NS".equals(query.get("Server"));
                sessions.put(s.id, s);
            } else {
                s = sessions.get(query.get("SessionID"));
            }
            id = s == null ? String.valueOf(query.get("SessionID")) : s.id;
            if (s != null && "poll".equals(query.get("Action"))) {
                out.append(s.queue);
                s.queue.setLength(0);
            } else if (s != null && body.length() > 0) {
                command(s, body, host, out);
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/x-msn-messenger");
        x.getResponseHeaders().set("X-MSN-Messenger", "SessionID=" + id + "; GW-IP=" + host);
        x.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    static void command(Session s, String body, String host, StringBuilder out) {
        int eol = body.indexOf("\r\n");
        String[] t = (eol < 0 ? body : body.substring(0, eol)).split(" ");
        String payload = eol < 0 ? "" : body.substring(eol + 2);
        String command = t[0];
        String trid = t.length > 1 ? t[1] : "0";
        Account a = s.account;

        if (a == null && !command.equals("VER") && !command.equals("CVR") && !command.equals("USR") && !command.equals("ANS")) {
            out.append("911 ").append(trid).append("\r\n");
        } else if (command.equals("VER")) {
            out.append("VER ").append(trid).append(" MSNP8 CVR0\r\n");
        } else if (command.equals("CVR")) {
            out.append("CVR ").append(trid).append(" 5.0.0544 5.0.0544 5.0.0544\r\n");
        } else if (command.equals("USR") && s.ns && t[3].equals("I")) {
            s.email = t[4];
            out.append("USR ").append(trid).append(" TWN S lc=1033,id=507,tw=40,ct=")
                    .append(System.currentTimeMillis() / 1000).append("\r\n");
        } else if (command.equals("USR") && s.ns) {
            String email = tickets.remove(t[4]);
            if (email != null && email.equals(s.email)) {
                // signing in again ends the older notification sessions of that account
                for (Session older : new ArrayList<>(sessions.values())) {
                    if (older.ns && older.account != null && older.account.email.equals(email)) {
                        end(older);
                    }
                }
                s.account = accounts.get(email);
                out.append("USR ").append(trid).append(" OK ").append(email).append(' ')
                        .append(encode(s.account.nickname)).append(" 1 0\r\n");
            } else {
                out.append("911 ").append(trid).append("\r\n");
            }
        } else if (command.equals("SYN")) {
            // The real MSNP8 SYN answers with just its version when the client's version in t[2]
            // is current, and otherwise sends GTC, BLP and LSG lines with the list. This one
            // ignores t[2] and always sends only the LST lines, each in group 0.
            out.append("SYN ").append(trid).append(' ').append(version).append(' ').append(a.contacts.size()).append(" 0\r\n");
            for (String contact : a.contacts) {
                Account c = accounts.get(contact);
                int lists = a.blocked.contains(contact) ? 5 : 3;
                if (c != null && c.contacts.contains(a.email)) {
                    lists += 8;
                }
                out.append("LST ").append(contact).append(' ').append(encode(c == null ? contact : c.nickname))
                        .append(' ').append(lists).append(" 0\r\n");
            }
        } else if (command.equals("CHG")) {
            s.status = t[2];
            out.append("CHG ").append(trid).append(' ').append(s.status).append(" 0\r\n");
            for (Session other : sessions.values()) {
                if (other.ns && other.status != null && a.contacts.contains(other.account.email)) {
                    out.append("ILN ").append(trid).append(' ').append(other.status).append(' ')
                            .append(other.account.email).append(' ').append(encode(other.account.nickname)).append("\r\n");
                }
            }
            tellWatchers(s, "NLN " + s.status + ' ' + a.email + ' ' + encode(a.nickname));
            s.challenge = Long.toString(Math.abs(random.nextLong() % 100000000000000000L));
            s.queue.append("CHL 0 ").append(s.challenge).append("\r\n");
        } else if (command.equals("QRY")) {
            if (s.challenge != null && payload.startsWith(md5(s.challenge + CLIENT_KEY))) {
                s.challenge = null;
                out.append("QRY ").append(trid).append("\r\n");
            } else {
                end(s);
            }
        } else if (command.equals("REA") && t[2].equals(a.email)) {
            a.nickname = decode(t[3]);
            out.append("REA ").append(trid).append(' ').append(++version).append(' ').append(a.email)
                    .append(' ').append(encode(a.nickname)).append("\r\n");
            if (s.status != null) {
                tellWatchers(s, "NLN " + s.status + ' ' + a.email + ' ' + encode(a.nickname));
            }
        } else if (command.equals("XFR")) {
            String auth = token();
            auths.put(auth, new String[] {a.email, null});
            out.append("XFR ").append(trid).append(" SB ").append(host).append(":1863 CKI ").append(auth).append("\r\n");
        } else if (command.equals("OUT")) {
            end(s);
        } else if (!s.ns && (command.equals("USR") || command.equals("ANS"))) {
            // opening a switchboard session: USR from XFR's caller, ANS from RNG's callee
            String[] auth = auths.remove(t[3]);
            Switchboard sb = auth == null ? null : command.equals("USR") ? new Switchboard() : switchboards.get(auth[1]);
            if (sb == null || !auth[0].equals(t[2]) || (auth[1] != null && !auth[1].equals(t[4]))) {
                out.append("911 ").append(trid).append("\r\n");
                return;
            }
            s.account = accounts.get(t[2]);
            s.switchboard = sb;
            if (sb.id == null) {
                sb.id = Integer.toString(++nextId);
                switchboards.put(sb.id, sb);
                out.append("USR ").append(trid).append(" OK ").append(s.account.email).append(' ')
                        .append(encode(s.account.nickname)).append("\r\n");
            } else {
                for (int i = 0; i < sb.members.size(); i++) {
                    Account m = sb.members.get(i).account;
                    out.append("IRO ").append(trid).append(' ').append(i + 1).append(' ').append(sb.members.size())
                            .append(' ').append(m.email).append(' ').append(encode(m.nickname)).append("\r\n");
                }
                out.append("ANS ").append(trid).append(" OK\r\n");
                tellSwitchboard(s, "JOI " + s.account.email + ' ' + encode(s.account.nickname) + "\r\n");
                StringBuilder waiting = sb.invited.remove(s.account.email);
                if (waiting != null) {
                    s.queue.append(waiting);
                }
            }
            sb.members.add(s);
        } else if (command.equals("CAL")) {
            Session callee = null;
            for (Session other : sessions.values()) {
                if (other.ns && other.status != null && other.account.email.equals(t[2])) {
                    callee = other;
                }
            }
            if (callee == null) {
                out.append("217 ").append(trid).append("\r\n");
                return;
            }
            String auth = token();
            auths.put(auth, new String[] {t[2], s.switchboard.id});
            s.switchboard.invited.putIfAbsent(t[2], new StringBuilder());
            callee.queue.append("RNG ").append(s.switchboard.id).append(' ').append(host).append(":1863 CKI ").append(auth)
                    .append(' ').append(a.email).append(' ').append(encode(a.nickname)).append("\r\n");
            out.append("CAL ").append(trid).append(" RINGING ").append(s.switchboard.id).append("\r\n");
        } else if (command.equals("MSG")) {
            // The acknowledgement type in t[2] is ignored and no ACK or NAK is ever sent, whereas
            // the real switchboard answers messages of type A and D.
            String message = "MSG " + a.email + ' ' + encode(a.nickname) + ' ' + t[3] + "\r\n" + payload;
            tellSwitchboard(s, message);
            // The real switchboard relays a message only to those already in the session; this one
            // also keeps it for invited users and hands it over when they answer.
            for (StringBuilder waiting : s.switchboard.invited.values()) {
                waiting.append(message);
            }
        }
    }

    /** Queues a line for every notification session online whose contacts hold this user. */
    static void tellWatchers(Session s, String line) {
        for (Session other : sessions.values()) {
            if (other != s && other.ns && other.status != null && other.account.contacts.contains(s.account.email)) {
                other.queue.append(line).append("\r\n");
            }
        }
    }

    /** Queues what is said for the others in this session's switchboard. */
    static void tellSwitchboard(Session s, String text) {
        for (Session other : s.switchboard.members) {
            if (other != s) {
                other.queue.append(text);
            }
        }
    }

    static void end(Session s) {
        sessions.remove(s.id);
        if (s.ns && s.status != null) {
            tellWatchers(s, "FLN " + s.account.email);
        }
        if (s.switchboard != null && s.switchboard.members.remove(s)) {
            tellSwitchboard(s, "BYE " + s.account.email + "\r\n");
        }
    }

    //////// Utility

    static String hostOf(HttpExchange x) {
        String host = x.getRequestHeaders().getFirst("Host");
        return host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
    }

    static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static String encode(String text) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || "@.-_".indexOf(c) >= 0) {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format("%02X", (int) c));
            }
        }
        return encoded.toString();
    }

    static String decode(String encoded) {
        byte[] bytes = new byte[encoded.length()];
        int n = 0;
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '%' && i + 2 < encoded.length()) {
                bytes[n++] = (byte) Integer.parseInt(encoded.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                bytes[n++] = (byte) c;
            }
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Plays a second user against MessengerStandIn's gateway and Passport, so tests can send to the
 * MIDlet and read what it sends. Every request passes through post, which records the reply's
 * session ID in opened. The constructor opens a notification session in ns and goes online. call
 * or answer then opens the switchboard session in sb that say uses.
 */
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A second user, speaking the gateway protocol to the stand-ins as another client would.
 */
class Peer {
    String email;
    String ns;
    String sb;
    String opened;

    /** Signs in and goes online. */
    Peer(String email, String password) throws Exception {
        this.email = email;
        post("Action=open&Server=NS&IP=messenger.hotmail.com", "VER 0 MSNP8 CVR0\r\n");
        ns = opened;
        String lc = send(ns, "USR 3 TWN I " + email + "\r\n");
        HttpURLConnection login = (HttpURLConnection) new URL("https://nexus.passport.com/login2.srf").openConnection();
        // From a reply such as "USR 3 TWN S lc=1033,...,ct=...\r\n", this passes on everything
        // from lc= to the line end.
        login.setRequestProperty("Authorization", "Passport1.4 sign-in=" + email + ",pwd=" + password + "," + lc.substring(lc.indexOf("lc="), lc.indexOf("\r\n")));
        String info = login.getHeaderField("Authentication-Info");
        send(ns, "USR 4 TWN S " + info.substring(info.indexOf("'") + 1, info.lastIndexOf("'")) + "\r\n");
        send(ns, "CHG 6 NLN 0\r\n");
    }

    /** Answers the RNG in this poll of its notification session on a switchboard of its own. */
    void answer(String polled) throws Exception {
        String[] t = polled.substring(polled.indexOf("RNG")).split(" ");
        // In "RNG 5 host:1863 CKI key bob ...", t[1] is the switchboard ID, t[2] its address and
        // t[4] the key.
        post("Action=open&Server=SB&IP=" + t[2].split(":")[0], "ANS 1 " + email + " " + t[4] + " " + t[1] + "\r\n");
        sb = opened;
    }

    /** Opens a switchboard, calls the contact there and says text at once. */
    void call(String contact, String text) throws Exception {
        // In "XFR 7 SB host:1863 CKI key", t[3] is the address and t[5] the key.
        String[] t = send(ns, "XFR 7 SB\r\n").trim().split(" ");
        post("Action=open&Server=SB&IP=" + t[3].split(":")[0], "USR 1 " + email + " " + t[5] + "\r\n");
        sb = opened;
        send(sb, "CAL 2 " + contact + "\r\n");
        say(text);
    }

    void say(String text) throws Exception {
        String body = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text;
        send(sb, "MSG 4 N " + body.getBytes("UTF-8").length + "\r\n" + body);
    }

    String poll(String session) throws Exception {
        return post("Action=poll&SessionID=" + session, "");
    }

    String send(String session, String command) throws Exception {
        return post("SessionID=" + session, command);
    }

    String post(String query, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://gateway.messenger.hotmail.com/gateway/gateway.dll?" + query).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        String header = c.getHeaderField("X-MSN-Messenger");
        // A header of "SessionID=12; GW-IP=..." gives 12; every post overwrites it, so callers
        // read it right after their opening post.
        opened = header.substring(header.indexOf('=') + 1, header.indexOf(';'));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}

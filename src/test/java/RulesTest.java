/*
 * Checks single methods of MSNPhttp inside the host that Harness starts once for the class: token
 * and line splitting, a run of switchboard replies, URL coding, a failed request, MD5 and the
 * profile store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the program rests on, in MSNPhttp as the host started it. */
public class RulesTest {
    static MSNPhttp midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Harness.start();
    }

    @Test
    public void getTokenSplitsAtSpaces() {
        // Tokens count from 0 after the leading space, so 0 is the command and 3 the address.
        assertEquals("XFR", midlet.getToken(" XFR 7 SB host:1863 CKI 12 \r\n", 0));
        assertEquals("host:1863", midlet.getToken(" XFR 7 SB host:1863 CKI 12 \r\n", 3));
        assertEquals("12", midlet.getToken(" XFR 7 SB host:1863 CKI 12 \r\n", 5));
    }

    @Test
    public void splitLinesFromIndexOne() {
        // Index 0 stays null, and the text after the last CRLF gives a final empty string.
        assertArrayEquals(new String[] {null, "ILN 6 NLN a b", "CHL 0 1", ""}, midlet.splitLines("ILN 6 NLN a b\r\nCHL 0 1\r\n"));
    }

    @Test
    public void messageBodyRunsOnIntoNextCommand() {
        Form conversation = new Form(null);
        conversation.append(new TextField(null, null, 384, TextField.ANY));
        midlet.conversationForms = new Form[] {null, conversation};
        midlet.conversationIndex = new int[] {0, 1};
        midlet.conversationState = new int[] {1, 2};
        String one = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\none";
        String two = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nand two";
        // Each MSG gives its body's length, so parsing must cut there and read the next command
        // straight on; both bodies are ASCII, so length() equals the byte count.
        midlet.processResponse(1, "MSG bob@example.com Bob " + one.length() + "\r\n" + one
                + "MSG bob@example.com B%20b " + two.length() + "\r\n" + two + "BYE bob@example.com\r\n");
        // The form holds the input field plus one item per message, newest at index 1, with B%20b
        // shown decoded; the BYE then drops the state to 0.
        assertEquals(3, conversation.size());
        assertEquals("B b - and two", ((StringItem) conversation.get(1)).getLabel() + ((StringItem) conversation.get(1)).getText());
        assertEquals("Bob - one", ((StringItem) conversation.get(2)).getLabel() + ((StringItem) conversation.get(2)).getText());
        assertEquals(0, midlet.conversationState[1]);
    }

    @Test
    public void urlEncodeAndDecode() {
        // Every character becomes %XX, letters too.
        assertEquals("%41%6C%20%49%63%65", midlet.urlEncode("Al Ice"));
        assertEquals("Al Ice", midlet.urlDecode("Al%20Ice"));
        // A literal % survives because encoding turns it into %25.
        assertEquals("50% off", midlet.urlDecode(midlet.urlEncode("50% off")));
    }

    /** A request that can't connect answers empty, so its caller goes on. */
    @Test
    public void postRequestUnreachableAnswersEmpty() {
        assertEquals("", midlet.postRequest(0, "http://localhost:1/gateway/gateway.dll?Action=poll&SessionID=1", ""));
    }

    /** One block with no zero padding (55), zero padding into a second block (56), several blocks (130). */
    @Test
    public void md5MatchesMessageDigest() throws Exception {
        for (int length : new int[] {55, 56, 130}) {
            // 55 bytes plus the 0x80 byte and 8 length bytes fill 64 exactly; 56 forces a second
            // block, and 130 makes three.
            String message = "29409134351025259292".repeat(7).substring(0, length);
            byte[] digest = MessageDigest.getInstance("MD5").digest(message.getBytes("ISO-8859-1"));
            assertEquals(String.format("%032x", new BigInteger(1, digest)), new Md5().digest(message));
        }
    }

    @Test
    public void profileStoreKeepsWhatItWasGiven() {
        // Separate instances show that the values live in the record store.
        new ProfileStore().setUsername("carol@example.com");
        new ProfileStore().setNickname("Caro");
        assertEquals("carol@example.com", new ProfileStore().getUsername());
        assertEquals("Caro", new ProfileStore().getNickname());
    }
}

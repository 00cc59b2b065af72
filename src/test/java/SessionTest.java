/*
 * Drives messaging end to end against MessengerStandIn, with Alice signed in through the MIDlet
 * and Bob online first. The name prefixes fix the order, and later tests rely on earlier ones:
 * Carol's presence, then a conversation with Bob at index 1, messages both ways, a conversation
 * Carol opens, the answered challenge, a nickname change and sign-out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Alice signed in with MSNPhttp, Bob and Carol played by Peer; the tests run in the order a user meets their screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    static MSNPhttp midlet;
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        MessengerStandIn.start("stubs/accounts.txt", "stubs/passport.p12");
        bob = new Peer("bob@example.com", "bob1");
        midlet = Harness.start();
        Harness.signIn("alice@example.com", "alice1");
    }

    @Test
    public void test1SignInShowsContacts() throws Exception {
        List contacts = midlet.contactList;
        assertEquals("Contacts", contacts.getTitle());
        // Entry 0 is the Exit entry, then Bob online, Carol offline and a blocked contact.
        assertEquals(4, contacts.size());
        assertEquals("Exit", contacts.getString(0));
        assertEquals("Bob", contacts.getString(1));
        assertSame(midlet.availableIcon, contacts.getImage(1));
        assertEquals("Carol", contacts.getString(2));
        assertSame(midlet.offlineIcon, contacts.getImage(2));
        assertSame(midlet.blockedIcon, contacts.getImage(3));
        // This item sits second from the end of Details, and it shows the nickname, not the email.
        StringItem loggedIn = (StringItem) midlet.detailsForm.get(midlet.detailsForm.size() - 2);
        assertEquals("Logged in as:Alice", loggedIn.getText());
        assertEquals("alice@example.com", new ProfileStore().getUsername());
    }

    @Test
    public void test2PresenceFollowsContacts() throws Exception {
        Peer carol = new Peer("carol@example.com", "carol1");
        // Carol's CHG queues NLN for every online watcher, and her OUT then queues FLN for them.
        Harness.await("Carol online", () -> midlet.contactList.getImage(2) == midlet.availableIcon);
        carol.send(carol.ns, "OUT\r\n");
        Harness.await("Carol offline", () -> midlet.contactList.getImage(2) == midlet.offlineIcon);
    }

    @Test
    public void test3OpenConversation() throws Exception {
        midlet.contactList.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.contactList);
        assertEquals("Conversation With - Bob", Harness.current().getTicker().getString());
        // The MIDlet's CAL leaves an RNG on Bob's notification session; answer joins the
        // switchboard, and his ANS queues JOI for Alice.
        bob.answer(bob.poll(bob.ns));
        Harness.await("Bob joined", () -> midlet.conversationState[1] == 2);
    }

    /** A message, its length in bytes, then one after Bob has left. */
    @Test
    public void test4SendMessage() throws Exception {
        TextField input = midlet.conversationInputs[1];
        input.setString("grüß dich, bob");
        Harness.fire();
        Harness.await("grüß dich, bob", () -> midlet.conversationForms[1].size() == 2);
        String body = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nX-MMS-IM-Format: FN=Arial; EF=I; CO=0; CS=0; PF=22\r\n\r\ngrüß dich, bob";
        assertEquals("MSG alice@example.com Alice " + body.getBytes("UTF-8").length + "\r\n" + body, bob.poll(bob.sb));
        StringItem shown = (StringItem) midlet.conversationForms[1].get(1);
        assertEquals("Alice - grüß dich, bob", shown.getLabel() + shown.getText());

        // Ending Bob's switchboard session queues BYE for Alice.
        bob.send(bob.sb, "OUT\r\n");
        Harness.await("Bob left", () -> midlet.conversationState[1] == 0);
        input.setString("still there?");
        Harness.fire();
        Harness.await("still there?", () -> midlet.conversationForms[1].size() == 3);
        bob.answer(bob.poll(bob.ns));
        assertTrue(bob.poll(bob.sb).endsWith("still there?"));
        input.setString("good");
        Harness.fire();
        // Bob is present again, so this message goes straight to him.
        Harness.await("good", () -> midlet.conversationForms[1].size() == 4);
    }

    /** Newest first, at most Messages per display, framed by their lengths in bytes. */
    @Test
    public void test5ReceiveMessages() throws Exception {
        for (int i = 1; i <= 6; i++) {
            bob.say("Grüße aus Köln " + i);
        }
        Form conversation = midlet.conversationForms[1];
        Harness.await("Bob's messages", () -> ((StringItem) conversation.get(1)).getText().equals("Grüße aus Köln 6"));
        // Six messages arrive, but the form keeps at most messagesPerDisplay of them below the
        // input, newest at index 1.
        assertEquals(1 + midlet.messagesPerDisplay, conversation.size());
        StringItem before = (StringItem) conversation.get(2);
        assertEquals("Bob - Grüße aus Köln 5", before.getLabel() + before.getText());
    }

    @Test
    public void test6AcceptInvitation() throws Exception {
        Peer carol = new Peer("carol@example.com", "carol1");
        carol.call("alice@example.com", "hi alice");
        Harness.await("Carol's message", () -> Harness.current().getTicker() != null
                && Harness.current().getTicker().getString().equals("Conversation With - Carol")
                && ((Form) Harness.current()).size() == 2);
        Form conversation = (Form) Harness.current();
        assertEquals("hi alice", ((StringItem) conversation.get(1)).getText());
        ((TextField) conversation.get(0)).setString("hi carol");
        Harness.fire();
        Harness.await("hi carol", () -> conversation.size() == 3);
        assertTrue(carol.poll(carol.sb).endsWith("hi carol"));
    }

    /** The challenge of sign-in was answered and the session goes on. */
    @Test
    public void test7ChallengeAnswered() throws Exception {
        MessengerStandIn.Session session = MessengerStandIn.sessions.get(midlet.sessionIds[0]);
        assertNotNull(session);
        assertNull(session.challenge);
    }

    /** Signed in: Change sends the nickname and keeps it. */
    @Test
    public void test8ChangeNickname() throws Exception {
        Harness.press(midlet.contactList, "Settings");
        midlet.nicknameField.setString("Al Ice");
        Harness.press(midlet.settingsForm, "Change");
        // The REA reaches Bob as NLN, with the space in the nickname sent as %20.
        assertTrue(bob.poll(bob.ns).contains("NLN NLN alice@example.com Al%20Ice\r\n"));
        assertEquals("Al Ice", new ProfileStore().getNickname());
        Harness.press(midlet.settingsForm, "Contact List");
        Harness.await("Contacts", () -> Harness.current() == midlet.contactList);
    }

    /** The list's Exit entry. */
    @Test
    public void test9SignOut() throws Exception {
        midlet.contactList.setSelectedIndex(0, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.contactList);
        assertTrue(bob.poll(bob.ns).contains("FLN alice@example.com\r\n"));
        assertEquals(3, midlet.sessionIds.length);
        for (String id : midlet.sessionIds) {
            assertNull(MessengerStandIn.sessions.get(id));
        }
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

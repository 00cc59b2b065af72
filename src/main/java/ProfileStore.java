/*
 * Keeps a username and a nickname in two MIDP record stores, each holding one record that is read
 * and overwritten in place. The constructor opens or creates both stores and seeds an empty record
 * into any store that has none, so the getters and setters have a record to work on; close()
 * releases both stores. Each method catches all exceptions: the getters then fall back to an empty
 * string and the setters write nothing.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ProfileStore {
    private RecordStore usernameStore = null;
    private RecordStore nicknameStore = null;

    public ProfileStore() {
        try {
            usernameStore = RecordStore.openRecordStore("username", true);
        }
        catch (Exception ex) {}

        try {
            nicknameStore = RecordStore.openRecordStore("nickname", true);
        }
        catch (Exception ex) {}

        try {
            if (usernameStore.getNumRecords() == 0) {
                // A zero-length record is added so a new store returns an empty string from
                // getUsername and gives setUsername an existing record ID to overwrite.
                usernameStore.addRecord("".getBytes(), 0, 0);
            }
        }
        catch (Exception ex) {}

        try {
            if (nicknameStore.getNumRecords() == 0) {
                nicknameStore.addRecord("".getBytes(), 0, 0);
            }
        }
        catch (Exception ex) {}
    }

    public void close() {
        try {
            usernameStore.closeRecordStore();
        }
        catch (Exception ex) {}

        try {
            nicknameStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public String getUsername() {
        try {
            // Reads the first record the enumeration yields; with only the seeded record present,
            // that is the same record setUsername writes.
            RecordEnumeration usernameRecords = usernameStore.enumerateRecords(null, null, false);
            if (usernameRecords.hasNextElement()) {
                return new String(usernameStore.getRecord(usernameRecords.nextRecordId()));
            }
        }
        catch (Exception ex) {}

        // Reached when the store has no records or any step throws, for example when the store
        // could not be opened.
        return "";
    }

    public String getNickname() {
        try {
            RecordEnumeration nicknameRecords = nicknameStore.enumerateRecords(null, null, false);
            if (nicknameRecords.hasNextElement()) {
                return new String(nicknameStore.getRecord(nicknameRecords.nextRecordId()));
            }
        }
        catch (Exception ex) {}

        return "";
    }

    public void setUsername(String newUsername) {
        try {
            RecordEnumeration usernameRecords = usernameStore.enumerateRecords(null, null, false);
            // With no record present nothing is written; setRecord replaces the record's bytes in
            // place, so the store keeps a single record.
            if (usernameRecords.hasNextElement()) {
                byte[] newUsernameBytes = newUsername.getBytes();
                usernameStore.setRecord(usernameRecords.nextRecordId(), newUsernameBytes, 0, newUsernameBytes.length);
            }
        }
        catch (Exception ex) {}
    }

    public void setNickname(String newNickname) {
        try {
            RecordEnumeration nicknameRecords = nicknameStore.enumerateRecords(null, null, false);
            if (nicknameRecords.hasNextElement()) {
                byte[] newNicknameBytes = newNickname.getBytes();
                nicknameStore.setRecord(nicknameRecords.nextRecordId(), newNicknameBytes, 0, newNicknameBytes.length);
            }
        }
        catch (Exception ex) {}
    }
}

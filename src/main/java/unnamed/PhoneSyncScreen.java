package unnamed;

/**
 * The phone-book screen: either the contact entries to pick from, or the phone book being synced
 * (uploading while the upload runs). One line per name.
 */
public class PhoneSyncScreen extends PlainScreen {
    private boolean uploading;

    public PhoneSyncScreen(int type, ContactEntry[] entries) {
        super(type);
        if (entries != null) {
            lines = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                lines[i] = String.valueOf(entries[i]);
            }
        }
    }

    /** While the upload runs it says so in the title. */
    public void resetState() {
        super.resetState();
        if (uploading) {
            setTitle(App.getString((short) 281));
        }
    }

    public PhoneSyncScreen(Command[] phoneBook, boolean uploading) {
        super(0);
        this.uploading = uploading;
        if (phoneBook != null) {
            lines = new String[phoneBook.length];
            for (int i = 0; i < phoneBook.length; i++) {
                lines[i] = phoneBook[i].getName();
            }
        }
    }
}

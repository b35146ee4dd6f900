/*
 * Checks the contact model without a server. A roster push is merged into a known contact. A
 * phone-book group keeps its entries sorted by name, finds them and removes them. A room
 * occupant's address yields its room and its resource.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Roster contacts, their groups and the phone-book group. */
public class ContactModelTest {

    @Test
    public void rosterPushMergesIntoKnownContact() {
        Contact known = new Contact("ann@chatapp.example", "Ann", "both", null, 0, new String[] {"Work"});
        known.setStatusMessage("at lunch");
        known.setPresence(2);
        // The push has no name and a different subscription, ask and group list.
        Contact pushed = new Contact("ann@chatapp.example", null, "from", "subscribe", 0, new String[] {"Friends"});
        assertTrue(known.isSameContact(pushed));

        // Merging takes subscription, ask and groups from the push, keeps the old name because the
        // pushed name is null, and keeps the status text and presence, which a roster push does
        // not carry.
        known.merge(pushed);
        assertEquals("Ann", known.getDisplayName());
        assertEquals("from", known.subscription);
        assertEquals("subscribe", known.subscriptionAsk);
        assertEquals("Friends", known.groups[0]);
        assertEquals("at lunch", known.getStatusMessage());
        assertEquals(2, known.getPresence());
    }

    @Test
    public void phoneBookGroupKeepsNamesSortedAndFindsEntries() {
        ContactGroup book = new ContactGroup("Phone");
        ContactEntry zoe = new ContactEntry("zoe", "555 1", 1, "7");
        book.addSorted(zoe);
        book.addSorted(new ContactEntry("Adam", "555 2", 1, "8"));
        // A non-entry goes in too; the size of 1 after removing zoe shows it was not stored.
        book.addSorted("not an entry");
        // Adam sorts ahead of zoe here, although upper-case letters come before lower-case ones in
        // character order.
        assertEquals("Adam", ((ContactEntry) book.getItems().elementAt(0)).getName());
        // A separate entry whose name differs only in case still finds the stored zoe object.
        assertSame(zoe, book.findContact(new ContactEntry("Zoe", "555 1", 1, "7")));
        book.removeItem(zoe);
        assertEquals(1, book.size());
        assertNull(book.findContact(zoe));
    }

    @Test
    public void roomOccupantIsAddressedThroughTheRoom() {
        // The seven-argument constructor with false builds an occupant whose address is
        // room@service/nick.
        Contact occupant = new Contact("lobby@conference.chatapp.example/ann", null, null, null, 0, null, false);
        assertEquals("lobby", occupant.getRoom());
        assertNull(new Contact("ann@chatapp.example", null, null, null, 0, null).getRoom());
        assertEquals("ann", Contact.resourceOf(occupant.jid));
    }
}

/*
 * Keeps a named Panel's contacts in a Vector that is created lazily, and offers lookup, removal,
 * bulk append and case-insensitive ordered insertion. The Vector stays null until addSorted or
 * addAll first runs. Until then size, removeItem and findContact treat it as empty, and getItems
 * returns null.
 */
package unnamed;

import java.util.Vector;

public class ContactGroup extends Panel
{
	private Vector items;

	public void removeItem(Object item)
	{
		if(items != null) {
			items.removeElement(item);
		}
	}

	public int size()
	{
		return (items != null) ? items.size() : 0;
	}

	public ContactEntry findContact(ContactEntry entry)
	{
		if (items != null) {
			int len = items.size();
			for (int i = 0; i < len; i++) {
				ContactEntry current = (ContactEntry) items.elementAt(i);
				// Returns the first stored entry that matches accepts. Every stored item must be a
				// ContactEntry for this cast to work, and addAll checks no types.
				if (current.matches(entry)) return current;
			}
		}
		return null;
	}

	// inserts the contact keeping the list ordered by name, ignoring case
	public void addSorted(Object contact)
	{
		if(!(contact instanceof ContactEntry)) return;
		if(items == null) items = new Vector(50);
		ContactEntry entry = (ContactEntry)contact;
		int size = items.size();

		if(size == 0) {
			items.addElement(entry);
			return;
		}
		boolean added = false;
		for(int i = 0; i < size; i++)
		{
			ContactEntry other =  (ContactEntry)items.elementAt(i);
			String otherName = other.getName().toLowerCase();
			String entryName = entry.getName().toLowerCase();
			// Inserts before the first entry whose lowercase name is equal or greater, so a new
			// name equal to an existing one goes in front of it. For example, adding "bob" to
			// [amy, Carl] passes amy, stops at i=1 and gives [amy, bob, Carl].
			if(entryName.compareTo(otherName) <= 0) {
				added = true;
				items.insertElementAt(entry, i);
				break;
			}
		}
		// Reached only when every existing name sorts before the new one, so the new entry goes at
		// the end.
		if(!added) {
			items.addElement(entry);
		}
	}

	public void addAll(Vector newItems)
	{
		if(items == null) items = new Vector(50);
		// Appends in the given order with no sorting or type check, so the list stays ordered only
		// if the input already was.
		for(int i = 0; i < newItems.size(); i++)
		{
			items.addElement(newItems.elementAt(i));
		}
	}

	public Vector getItems()
	{
		return items;
	}

	public ContactGroup(String name)
	{
		super(name);
	}
}

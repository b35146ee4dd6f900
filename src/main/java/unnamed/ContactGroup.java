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

	public ContactEntry findContact(ContactEntry c)
	{
		if (items != null) {
			int len = items.size();
			for (int i = 0; i < len; i++) {
				ContactEntry current = (ContactEntry) items.elementAt(i);
				if (current.matches(c)) return current;
			}
		}
		return null;
	}

	// inserts the contact keeping the list ordered by name, ignoring case
	public void addSorted(Object contact)
	{
		if(!(contact instanceof ContactEntry)) return;
		if(items == null) items = new Vector(50);
		ContactEntry c = (ContactEntry)contact;
		int size = items.size();

		if(size == 0) {
			items.addElement(c);
			return;
		}
		boolean added = false;
		for(int i = 0; i < size; i++)
		{
			ContactEntry cTmp =  (ContactEntry)items.elementAt(i);
			String nTmp = cTmp.getName().toLowerCase();
			String n = c.getName().toLowerCase();
			if(n.compareTo(nTmp) <= 0) {
				added = true;
				items.insertElementAt(c, i);
				break;
			}
		}
		if(!added) {
			items.addElement(c);
		}
	}

	public void addAll(Vector newItems)
	{
		if(items == null) items = new Vector(50);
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

package unnamed;

import java.util.Vector;

/**
 * A user group of roster contacts (the roster group of the same name), shown in the contact list
 * as "name (online/total)". A group of a service (isService) shows its localized name and icon.
 * Accounts sort by name, ignoring case.
 */
public class Account extends Panel
{
    public String jid;
    private Vector contacts = new Vector();
    public boolean service;
    private String host;
    private int port;
    private boolean anyOnline;

    public Account(String name)
    {
        super(name);
    }

    public String getDisplayName()
    {
        return name;
    }

    public void setServer(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public boolean hasServer()
    {
        return host != null;
    }

    public Vector getContacts()
    {
        return contacts;
    }

    public Vector getMembers()
    {
        return contacts;
    }

    public Contact[] getContactsArray()
    {
        Contact[] result = new Contact[contacts.size()];
        contacts.copyInto(result);
        return result;
    }

    /**
     * A contact is in the group at most once.
     */
    public void addContact(Contact contact)
    {
        if (!contacts.contains(contact)) {
            contacts.addElement(contact);
        }
    }

    public void addMember(Object contact)
    {
        addContact((Contact) contact);
    }

    public void removeContact(Contact contact)
    {
        contacts.removeElement(contact);
    }

    /**
     * True for the all-contacts group, which has no member list of its own: ContactsScreen shows
     * it with the "all" icon and has the recipients picked for it.
     */
    public boolean isAllContacts()
    {
        return this == App.getPrimaryAccount();
    }

    public boolean isService()
    {
        return service;
    }

    public boolean hasLocalizedName()
    {
        return service;
    }

    public boolean isAlwaysShown()
    {
        return visible;
    }

    public int getTotalCount()
    {
        return contacts.size();
    }

    public int getMemberCount()
    {
        return contacts.size();
    }

    /**
     * Members whose presence is online, away or busy (1 to 4).
     */
    public int getOnlineCount()
    {
        int n = 0;
        for (int i = 0; i < contacts.size(); i++) {
            int p = ((Contact) contacts.elementAt(i)).getPresence();
            if (p >= 1 && p <= 4) {
                n++;
            }
        }
        return n;
    }

    /**
     * Takes the members' presence afresh for hasOnlineMembers.
     */
    public void updateState()
    {
        anyOnline = getOnlineCount() > 0;
    }

    public boolean hasOnlineMembers()
    {
        return anyOnline;
    }

    public boolean hasMembers()
    {
        return !contacts.isEmpty();
    }

    public int compareTo(Account other)
    {
        return name.toLowerCase().compareTo(other.name.toLowerCase());
    }
}

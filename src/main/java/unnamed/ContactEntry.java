package unnamed;

/**
 * A phone-book entry as the contact picker lists it: a name and one number with its type.
 * Two entries match when they name the same phone-book record (same id and number).
 */
public class ContactEntry
{
    private String name;
    private String number;
    private int type;
    private String id;

    public ContactEntry(String name, String number, int type, String id)
    {
        this.name = name;
        this.number = number;
        this.type = type;
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return name;
    }

    public String[] getDescriptions()
    {
        return new String[] { number };
    }

    public boolean matches(ContactEntry other)
    {
        return other != null && same(id, other.id) && same(number, other.number);
    }

    private static boolean same(String a, String b)
    {
        return (a == null) ? b == null : a.equals(b);
    }
}

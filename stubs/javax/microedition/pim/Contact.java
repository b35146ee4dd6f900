package javax.microedition.pim;

/** Stand-in (see PIM): a contact of the device's list, a name and its telephone numbers. */
public class Contact
{
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;
    public static final int UID = 117;

    private final String[] fields;

    Contact(String[] fields)
    {
        this.fields = fields;
    }

    public int countValues(int field)
    {
        return field == TEL ? fields.length - 1 : 1;
    }

    public String getString(int field, int index)
    {
        if (field == UID)
        {
            return String.valueOf(Math.abs(fields[0].hashCode()));
        }
        return field == TEL ? fields[index + 1].trim() : fields[0].trim();
    }
}

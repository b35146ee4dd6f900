package unnamed;

/**
 * An entry of the device phone book: a name with its numbers. The server knows an uploaded entry
 * by its hashCode (the "l" value sent) and answers with its guid ("g"), by which the phone-book
 * matches name it. Entries whose state is not 0 are left out of an upload.
 */
public class Command
{
    private String id;
    private String name;
    private String[] numbers;
    private int type;
    private int state;
    private int guid;

    public Command(String id, String name, String[] numbers, int type)
    {
        this.id = id;
        this.name = name;
        this.numbers = (numbers != null) ? numbers : new String[0];
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String[] getNumbers()
    {
        return numbers;
    }

    /**
     * The first number, or null when the entry has none.
     */
    public String getNumber()
    {
        return (numbers.length > 0) ? numbers[0] : null;
    }

    public int getType()
    {
        return type;
    }

    public int getState()
    {
        return state;
    }

    public int getGuid()
    {
        return guid;
    }

    public void setGuid(int value)
    {
        guid = value;
    }

    /**
     * Worked out from the id, name and numbers, so the same entry gives the same value in every run.
     */
    public int hashCode()
    {
        int h = (id != null) ? id.hashCode() : 0;
        h = 31 * h + ((name != null) ? name.hashCode() : 0);
        for (int i = 0; i < numbers.length; i++) {
            h = 31 * h + ((numbers[i] != null) ? numbers[i].hashCode() : 0);
        }
        return h;
    }
}

package unnamed;

/**
 * An entry of the named-entries list. The id is empty until the entry is first stored.
 */
public class NamedEntry
{
    public String id;
    public String name;

    public NamedEntry(String id, String name)
    {
        this.id = id;
        this.name = name;
    }
}

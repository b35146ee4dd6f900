package unnamed;

import java.util.Vector;

/**
 * The answer to a content-set request: the set's id (-1 when it had none that could be read)
 * and its contents as Records (null when the answer held no set).
 */
public class ContentSet
{
    public int id;
    public Vector records;

    public ContentSet(int id, Vector records)
    {
        this.id = id;
        this.records = records;
    }
}

package unnamed;

import java.util.Hashtable;

/**
 * A profile read from a profile form: the values by field name, the jid it came from and the
 * contact it was asked for. The hidden FORM_TYPE field is no profile value.
 */
public class ProfileData
{
    public String jid;
    public Contact contact;
    private Hashtable fields = new Hashtable();

    public void setField(String var, String value)
    {
        if (var == null || var.equals("FORM_TYPE"))
        {
            return;
        }
        fields.put(var, value);
    }

    public String getField(String var)
    {
        return (String) fields.get(var);
    }

    public boolean isEmpty()
    {
        return fields.isEmpty();
    }
}

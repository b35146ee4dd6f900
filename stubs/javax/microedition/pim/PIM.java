package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the JSR 75 PIM API (javax.microedition.pim), which MicroEmulator does not serve:
 * only the members the client's phone-book reader (ConnectTask) calls. The device's contact list
 * is read from a text file, stubs/phonebook.txt (or the file the system property pim.phonebook
 * names): one contact a line, "name|number|number...".
 */
public abstract class PIM
{
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance()
    {
        return new PIM() { };
    }

    public PIMList openPIMList(int type, int mode) throws PIMException
    {
        Vector items = new Vector();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(System.getProperty("pim.phonebook", "stubs/phonebook.txt")), "UTF-8"));
            for (String line; (line = in.readLine()) != null;)
            {
                if (line.trim().length() > 0 && !line.startsWith("#"))
                {
                    items.addElement(new Contact(line.trim().split("\\|")));
                }
            }
            in.close();
        }
        catch (java.io.IOException e)
        {
            throw new PIMException(e.getMessage());
        }
        return new ContactList(items);
    }
}

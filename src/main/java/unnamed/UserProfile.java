package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The signed-in user as the contact list's "me" area shows it: name, avatar, status message and
 * status (0 online, 2 away, 4 busy, 5 invisible). A null avatar means the default one is shown.
 */
public class UserProfile
{
    public int status;
    public String name = "";
    public String statusMessage = "";
    public Image avatar;

    public Image getAvatar()
    {
        return avatar;
    }

    /**
     * The own name: the user name while no profile has given one.
     */
    public String getName()
    {
        return name.length() > 0 ? name : App.getUser();
    }

    /**
     * Never null: no message reads as "".
     */
    public String getStatusMessage()
    {
        return statusMessage == null ? "" : statusMessage;
    }
}

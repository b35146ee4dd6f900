package unnamed;

/**
 * The ids of the four presence choices of the status menu: the own availability codes as
 * UserProfile.status holds them and the "me" area shows them (0 online, 2 away, 4 busy,
 * 5 invisible).
 */
public class StatusMenu {
    public static final int AVAILABLE = 0;
    public static final int AWAY = 2;
    public static final int BUSY = 4;
    public static final int INVISIBLE = 5;
}

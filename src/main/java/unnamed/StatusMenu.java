package unnamed;

/**
 * The menu ids of the four presence choices of the status menu. MainController compares the
 * options stored for the soft keys with them; 0 there means no option, so none of them is 0.
 */
public class StatusMenu {
    public static final int AVAILABLE = 91;
    public static final int AWAY = 92;
    public static final int BUSY = 93;
    public static final int INVISIBLE = 94;
}

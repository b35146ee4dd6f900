package unnamed;

/**
 * A screen whose menu opens with the right soft key while its menu mode is 3.
 */
public abstract class RightMenuScreen extends MenuScreen {
    public abstract int getMenuMode();
}

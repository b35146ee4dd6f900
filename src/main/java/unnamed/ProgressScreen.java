package unnamed;

/**
 * A wait screen of one type, shown while a timed task runs (startTimedTask).
 */
public class ProgressScreen extends PlainScreen {
    public ProgressScreen(int type) {
        super(type);
    }
}

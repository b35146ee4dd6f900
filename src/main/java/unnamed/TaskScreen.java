package unnamed;

/**
 * A screen built from a code, with its parameters set just before it starts (startBwTask). The
 * parameters are shown one a line.
 */
public class TaskScreen extends PlainScreen {
    private short status;

    private TaskScreen(int code) {
        super(code);
    }

    public static TaskScreen create(short code) {
        return new TaskScreen(code);
    }

    public void setParams(Object[] params, short status) {
        this.status = status;
        if (params != null) {
            lines = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                lines[i] = String.valueOf(params[i]);
            }
        }
    }
}

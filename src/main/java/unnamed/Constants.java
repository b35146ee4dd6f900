package unnamed;

/**
 * Fixed values the client starts from.
 */
public class Constants
{
    /**
     * The features announced in presence capabilities, space separated; MainController.addFeature
     * and removeFeature change the copy it works on.
     */
    public static final String defaultFeatures = "avatar file voice";
}

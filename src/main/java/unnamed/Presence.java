package unnamed;

/**
 * The own presence stored between runs; online tells whether the last run ended signed in.
 */
public class Presence
{
    public boolean online;
}

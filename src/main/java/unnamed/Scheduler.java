package unnamed;

/**
 * A scheduler of the controller. MainController declares a field of it; no member is called.
 */
public class Scheduler
{
}

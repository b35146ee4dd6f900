package unnamed;

/**
 * Marks a receiver of timer events (MainController). No member is called through it.
 */
public interface TimerListener
{
}

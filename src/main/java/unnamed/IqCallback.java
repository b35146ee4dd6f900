package unnamed;

/**
 * Marks a receiver of IQ replies (MainController). No member is called through it.
 */
public interface IqCallback
{
}

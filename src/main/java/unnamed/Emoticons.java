package unnamed;

/**
 * The emoticon set of the chat views. MainController declares a field of it; no member is
 * called yet.
 */
public class Emoticons
{
}

package unnamed;

/**
 * Marks the connection test (MD5Digest). Nothing is called through this type: it declares no
 * member, and nothing calls MD5Digest's onMessage or onReset.
 */
public interface StateListener
{
}

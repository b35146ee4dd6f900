package unnamed;

/**
 * A file transfer in progress. MainController declares a field of it; no member is called yet.
 */
public class FileTransfer
{
}

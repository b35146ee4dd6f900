package unnamed;

/**
 * Told of the data blocks of a file transfer as they are received and sent.
 */
public interface FileTransferListener
{
}

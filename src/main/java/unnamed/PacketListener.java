package unnamed;

/**
 * Marks a receiver of packets (MainController). Nothing is called through this type.
 */
public interface PacketListener
{
}

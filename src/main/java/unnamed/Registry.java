package unnamed;

/**
 * The type of MainController's registry field, which no code reads or writes.
 */
public class Registry
{
}

/*
 * Checked exception type that adds nothing to Exception.
 */
package unnamed;

public class ConfigException extends Exception {
}

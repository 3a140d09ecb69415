package unnamed;

/**
 * The handler of a reflective call whose argument count cannot match its target.
 */
public class InvalidValue implements Handler {
}

package unnamed;

/**
 * A place in a method body where an object can be made.
 */
public interface ScopeRef {
}

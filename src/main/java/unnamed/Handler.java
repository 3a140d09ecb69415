package unnamed;

/**
 * What a handler factory chooses for a call site: what the called method is analysed under.
 */
public interface Handler {
}

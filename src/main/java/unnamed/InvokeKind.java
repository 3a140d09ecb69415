package unnamed;

/**
 * How a call site invokes its method.
 */
public enum InvokeKind {
    SPECIAL, STATIC, VIRTUAL
}

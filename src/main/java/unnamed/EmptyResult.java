package unnamed;

/**
 * The set of no argument positions.
 */
public final class EmptyResult extends AbstractValue {
    public static final EmptyResult INSTANCE = new EmptyResult();

    private EmptyResult() {
        super(new int[0]);
    }
}

package unnamed;

/**
 * Makes sets of argument positions.
 */
public final class ValueFactory {
    private ValueFactory() {
    }

    public static AbstractValue create(int[] positions) {
        return new AbstractValue(positions);
    }
}

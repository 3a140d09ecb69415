package unnamed;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * An instruction of a method body: what it does, its position, the value it defines (-1 for
 * none), the values it uses and its other operand.
 */
@ToString
@AllArgsConstructor
public class Instruction<T> implements Successor {
    public enum Kind { MOVE, FIELD_PUT, ARRAY_LOAD, INVOKE, RETURN }

    public final Kind kind;
    public final int index;
    public final int def;
    private final int[] uses;
    public final T operand;

    @Override
    public int getValueIndex(int index) {
        return uses[index];
    }
}

package unnamed;

import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * The constants of a method body's values, by value index.
 */
@AllArgsConstructor
public class Frame {
    private final Map<Integer, ParamSlot> constants;

    public boolean isFixed(int value) {
        return constants.containsKey(value);
    }

    /**
     * The int constant of the value.
     *
     * @throws IllegalArgumentException when the value holds no constant
     */
    public int getStackIndex(int value) {
        ParamSlot constant = constants.get(value);
        if (constant == null) {
            throw new IllegalArgumentException("value " + value + " holds no constant");
        }
        return constant.getValue();
    }
}

package unnamed;

import lombok.Value;

/**
 * The handler of a reflective call: the called method runs through the handle.
 */
@Value
public class InvokeValue implements Handler {
    public ValueNode handle;
}

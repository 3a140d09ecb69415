package unnamed;

import lombok.Value;

/**
 * A constant object of a reflective type, such as the Method of a known method: the value it
 * stands for (method) and its type.
 */
@Value
public class MethodHandleConstant<T> implements ValueNode {
    public T method;
    public ClassInfo type;
}

package unnamed;

import lombok.Value;

/**
 * All objects of a class, wherever made.
 */
@Value
public class PlainNode implements ValueNode {
    ClassInfo classInfo;
}

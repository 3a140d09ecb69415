package unnamed;

import lombok.Value;

/**
 * A method that a class declares.
 */
@Value
public class MethodInfo {
    MethodName name;
}

package unnamed;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A method by the class it sits in, its name and its descriptor.
 */
@ToString
@EqualsAndHashCode
@AllArgsConstructor(staticName = "create")
public final class MethodRef {
    public final MethodName methodSite;
    private final String methodName;
    private final String descriptor;

    /**
     * The class the method sits in.
     */
    public MethodName getName() {
        return methodSite;
    }
}

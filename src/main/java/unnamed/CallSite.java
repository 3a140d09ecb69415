package unnamed;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A call in a method body: its number, the method it names and how it invokes it.
 */
@ToString
@EqualsAndHashCode
public final class CallSite {
    public final int index;
    public final MethodRef methodRef;
    public final InvokeKind kind;

    private CallSite(int index, MethodRef methodRef, InvokeKind kind) {
        this.index = index;
        this.methodRef = methodRef;
        this.kind = kind;
    }

    public static CallSite create(int index, MethodRef methodRef, InvokeKind kind) {
        return new CallSite(index, methodRef, kind);
    }
}

package unnamed;

import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;

/**
 * A method that a class declares.
 */
@Value
public class MethodInfo {
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    ClassInfo classInfo;
    MethodName name;
    MethodRef methodRef;
    boolean isStatic;
    /**
     * The declared parameter types, without the receiver.
     */
    @Getter(AccessLevel.NONE)
    List<MethodName> paramNames;

    /**
     * The receiver of an instance method counts as its first argument.
     */
    public int getArgumentCount() {
        return paramNames.size() + (isStatic ? 0 : 1);
    }

    /**
     * The type of argument i, counted as in getArgumentCount.
     */
    public MethodName getParamName(int i) {
        return isStatic ? paramNames.get(i) : i == 0 ? classInfo.getName() : paramNames.get(i - 1);
    }
}

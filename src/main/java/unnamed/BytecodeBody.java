package unnamed;

import lombok.Value;

/**
 * The instructions of a method body, with the method and the call value they were made for.
 */
@Value
public class BytecodeBody {
    Instruction[] instructions;
    MethodInfo method;
    InvokeValue callSite;
}

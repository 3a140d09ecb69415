package unnamed;

import java.util.Map;

/**
 * The graph of a body, whose constants are its parameter slots. The method, body and options
 * say what the graph was built from; it needs only the instructions.
 */
public class MethodGraphImpl extends MethodGraph {
    public MethodGraphImpl(MethodInfo method, BytecodeBody body, Instruction[] instructions, MethodOptions options,
                           Map<Integer, ParamSlot> constants) {
        super(new Frame(constants), instructions);
    }
}

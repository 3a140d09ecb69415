package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the instructions of a synthetic body in order.
 */
public class InstructionBuilder {
    public final List<Instruction> instructions = new ArrayList<>();

    /**
     * The builder, method, class and flags tell whose body this is; the body needs only its
     * instructions.
     */
    public InstructionBuilder(NodeBuilder builder, MethodInfo method, ClassInfo classInfo, boolean isStatic, boolean isFactory) {
    }

    /**
     * Adds an instruction; an allocation comes with the type it makes.
     */
    public void addInstruction(MethodName allocatedType, Instruction instruction, boolean isAllocation) {
        instructions.add(instruction);
    }
}

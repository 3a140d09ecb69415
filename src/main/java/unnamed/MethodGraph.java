package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

/**
 * A method body: its instructions and the constants of its values.
 */
@AllArgsConstructor
public abstract class MethodGraph implements MethodGraphView {
    public final Frame frame;
    final Instruction[] instructions;

    /**
     * The calls made at the site.
     */
    public Successor[] getSuccessors(CallSite site) {
        return Arrays.stream(instructions).filter(instruction -> site.equals(instruction.operand)).toArray(Successor[]::new);
    }

    /**
     * The allocations of the body.
     */
    public Iterator<Edge> getIncomingEdges() {
        return operands(Edge.class).iterator();
    }

    /**
     * The call sites of the body.
     */
    public Iterator<CallSite> getOutgoingEdges() {
        return operands(CallSite.class).iterator();
    }

    private <T> Stream<T> operands(Class<T> type) {
        return Arrays.stream(instructions).map(instruction -> instruction.operand).filter(type::isInstance).map(type::cast);
    }
}

package unnamed;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A call-graph node: a method, the handler it is analysed under, its body, and the node whose
 * call made it (null for a root).
 */
@Getter
@AllArgsConstructor
public class Context {
    private final MethodInfo method;
    private final Handler node;
    private final MethodGraph graph;
    private final Context caller;

    /**
     * The instruction that defines each value of the body, by value index.
     */
    public Map<Integer, Instruction> getInstructions() {
        return Arrays.stream(graph.instructions).filter(instruction -> instruction.def >= 0)
                .collect(Collectors.toMap(instruction -> instruction.def, instruction -> instruction));
    }
}

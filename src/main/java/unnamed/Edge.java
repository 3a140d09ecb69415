package unnamed;

import lombok.Value;

/**
 * An allocation in a method body: its number and the type it makes.
 */
@Value(staticConstructor = "create")
public class Edge {
    int index;
    MethodName type;
}

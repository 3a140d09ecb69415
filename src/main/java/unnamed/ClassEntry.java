package unnamed;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A step of a trace: the name it is shown under, and what it stands for.
 */
@AllArgsConstructor
public class ClassEntry<T> {
    @Getter
    public final String name;
    public final T value;
}

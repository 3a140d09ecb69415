package unnamed;

import lombok.AllArgsConstructor;

/**
 * A type, by its full name, looked for in an assembly.
 */
@AllArgsConstructor
public class TypeReference {
    public final String dllPath;
    public final String typeName;
}

package unnamed;

import lombok.AllArgsConstructor;

/**
 * A vulnerable element as named by the server: its file, class and method; blank names are not given.
 */
@AllArgsConstructor
public class MatchSpec {
    public String fileName;
    public String className;
    public String methodName;
}

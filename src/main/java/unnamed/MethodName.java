package unnamed;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * A name with its loader: a class reference, shown as "&lt;loader,a/b/C&gt;", or a member name,
 * which has no loader and shows as the bare name.
 */
@EqualsAndHashCode
@RequiredArgsConstructor(staticName = "of")
public final class MethodName {
    private final LoaderRef loader;
    public final NameRef key;

    @Override
    public String toString() {
        return loader == null ? key.toString() : "<" + loader + "," + key + ">";
    }
}

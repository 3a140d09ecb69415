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
    /**
     * The classes that declare newInstance and invoke, Object, and the name of every constructor.
     */
    public static final MethodName NEW_INSTANCE = of(LoaderRef.PRIMORDIAL, NameRef.of("java/lang/reflect/Constructor"));
    public static final MethodName INVOKE = of(LoaderRef.PRIMORDIAL, NameRef.of("java/lang/reflect/Method"));
    public static final MethodName OBJECT = of(LoaderRef.PRIMORDIAL, NameRef.of("java/lang/Object"));
    public static final MethodName CONSTRUCTOR = of(null, NameRef.of("<init>"));

    final LoaderRef loader;
    public final NameRef key;

    /**
     * Whether the name is bound to a loader, as a class reference is.
     */
    public boolean isResolved() {
        return loader != null;
    }

    @Override
    public String toString() {
        return loader == null ? key.toString() : "<" + loader + "," + key + ">";
    }
}

package unnamed;

import lombok.EqualsAndHashCode;

/**
 * A name in internal form ("a/b/C$D"), split into its owner ("a/b/C", or the package of a
 * top-level class) and its simple name ("D").
 */
@EqualsAndHashCode
public final class NameRef {
    public final String owner;
    public final String name;
    private final String value;

    private NameRef(String value) {
        this.value = value;
        int cut = Math.max(value.lastIndexOf('/'), value.lastIndexOf('$'));
        this.owner = value.substring(0, Math.max(cut, 0));
        this.name = value.substring(cut + 1);
    }

    /**
     * "a.b.C" and "a/b/C" give the same name.
     */
    public static NameRef of(String name) {
        return new NameRef(name.replace('.', '/'));
    }

    @Override
    public String toString() {
        return value;
    }
}

package unnamed;

import lombok.Value;

/**
 * A class loader of a scope, named as in the first column of the scope file.
 */
@Value
public class LoaderRef {

    /**
     * The loader of the classpath jars' classes.
     */
    public static final LoaderRef CLASS = new LoaderRef("Extension");

    String name;

    @Override
    public String toString() {
        return name;
    }
}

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

    /**
     * The loader of the JDK's classes, as the scope file names it.
     */
    public static final LoaderRef PRIMORDIAL = new LoaderRef("Primordial");

    String name;

    /**
     * Every scope holds Java alone, whose instructions this factory makes.
     */
    public InstructionFactory getInstructionFactory() {
        return new InstructionFactory();
    }

    @Override
    public String toString() {
        return name;
    }
}

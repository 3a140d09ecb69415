package unnamed;

/**
 * A kind of source file, by its extension.
 */
public enum SourceKind {
    PREPROCESSED(".i");

    public final String extension;

    SourceKind(String extension) {
        this.extension = extension;
    }
}

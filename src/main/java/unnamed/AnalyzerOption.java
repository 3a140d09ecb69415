package unnamed;

/**
 * How a .NET tool is run, and the flags it is given.
 */
public enum AnalyzerOption {
    DEFAULT_MODE, PRIORITIZE;

    public String getValue() {
        return name().toLowerCase();
    }
}

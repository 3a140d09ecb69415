package unnamed;

/**
 * The kinds of analyzer that AnalyzerFactory makes.
 */
public enum AnalyzerType {
    DotNet
}

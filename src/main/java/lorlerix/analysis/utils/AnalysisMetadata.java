package lorlerix.analysis.utils;

/**
 * Figures about an analysis run.
 */
public class AnalysisMetadata {
}

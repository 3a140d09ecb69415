package unnamed;

/**
 * The settings of one analysis run.
 */
public class AnalysisContext {
    public String workDir;
}

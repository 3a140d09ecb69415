package unnamed;

/**
 * The settings of a search for entry classes. The search of the .NET analysis takes none.
 */
public class AnalysisConfig {
}

package unnamed;

import lombok.Setter;

/**
 * Where the .NET tools are.
 */
public class DotNetPathConfig {
    /**
     * The flag that makes PrioritizeTypeDependency write the type graph for prioritizing.
     */
    public static final AnalyzerOption PRIORITIZE_ARG = AnalyzerOption.PRIORITIZE;

    /**
     * The folder that holds a folder for each tool.
     */
    @Setter
    String dotnetPath;
}

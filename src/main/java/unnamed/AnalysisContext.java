package unnamed;

import java.util.Map;

/**
 * The settings of one analysis run.
 */
public class AnalysisContext {
    /**
     * The source type that stands for none given, and the language analysed then.
     */
    public static final String FALLBACK_KEY = "default";
    public static final String FALLBACK_VALUE = "dotnet";

    public String workDir;
    public Map<String, String> options;
    public boolean debug;
    public String appPath;
    public String sourceType = FALLBACK_KEY;
    /**
     * The folder under which the external tools are looked for.
     */
    public String toolsRoot;
}

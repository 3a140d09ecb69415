package unnamed;

import java.util.function.Consumer;

public final class AnalyzerFactory {

    private AnalyzerFactory() {
    }

    /**
     * An analyzer whose report output goes to outDir and whose errors go to onError.
     */
    public static AnalyzerHandle create(AnalyzerType type, String outDir, Consumer<String> onError) {
        return new AnalyzerHandle(outDir, onError);
    }
}

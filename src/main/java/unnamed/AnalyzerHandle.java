package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;

/**
 * Reads .NET assemblies through the PrioritizeArParser tool.
 */
@RequiredArgsConstructor
public class AnalyzerHandle {
    private final String outDir;
    private final Consumer<String> onError;
    public final DotNetPathConfig pathConfig = new DotNetPathConfig();
    /**
     * The full type names of each assembly, by its file name without extension.
     */
    public Map<String, List<List<String>>> typeMap = new HashMap<>();

    /**
     * Creates the output folder.
     */
    public void initialize() {
        new File(outDir).mkdirs();
    }

    /**
     * The classes and methods that one assembly declares, which PrioritizeArParser writes into importsPath. An
     * assembly whose full type names lack the type referred to is not parsed: its tree is left empty.
     */
    @SneakyThrows
    public ARFile parseAssembly(TypeReference reference, String importsPath, File executionDir) {
        ARFile file = new ARFile(reference.dllPath);
        List<List<String>> types = typeMap.get(FilenameUtils.getBaseName(reference.dllPath));
        if (types != null && types.stream().noneMatch(type -> String.join(".", type).equals(reference.typeName))) {
            return file;
        }
        try {
            new DotNetDotExporter(Paths.get(pathConfig.dotnetPath, "PrioritizeArParser").toString(), AnalyzerOption.DEFAULT_MODE,
                    new String[] {reference.dllPath, importsPath}).export(executionDir);
        } catch (AnalysisException e) {
            onError.accept("PrioritizeArParser failed on " + reference.dllPath + ": " + e.getMessage());
            throw e;
        }
        Map<String, List<String>> declarations = new Gson().fromJson(Files.readString(Paths.get(importsPath)),
                new TypeToken<Map<String, List<String>>>() { }.getType());
        declarations.forEach((type, methods) -> {
            ARClass declared = new ARClass(type, file);
            methods.forEach(method -> new ARMethod(method, declared));
        });
        return file;
    }
}

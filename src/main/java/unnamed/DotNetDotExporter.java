package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Runs a .NET tool: the executable of the tool's folder, named after the folder.
 */
public class DotNetDotExporter {
    private final String[] command;

    public DotNetDotExporter(String dir, AnalyzerOption mode, String[] args) {
        command = ArrayUtils.insert(0, args, Paths.get(dir, new File(dir).getName()).toString());
    }

    /**
     * Runs the tool in the folder and returns what it printed; when it fails, what it printed is the message of
     * the AnalysisException thrown.
     */
    @SneakyThrows
    public String export(File workingDir) {
        Process process = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new AnalysisException(output);
        }
        return output;
    }
}

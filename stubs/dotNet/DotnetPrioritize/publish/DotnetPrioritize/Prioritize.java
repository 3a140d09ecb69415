// Stand-in for the external .NET tools PrioritizeTypeDependency and PrioritizeArParser (outside code).
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Reads a plain-text description of each assembly (see the README) where the real tools read .NET assemblies.
 */
public class Prioritize {
    /** Each type read, with the file name of its assembly. */
    static final Map<String, String> assemblyOf = new LinkedHashMap<>();
    static final Map<String, List<String>> methods = new HashMap<>();
    static final Map<String, List<String>> uses = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args[0].equals("PrioritizeArParser")) {
            // <assembly> <imports.json>: the declarations of the assembly, each type with its methods
            read(Path.of(args[1]), true);
            Files.writeString(Path.of(args[2]), json(assemblyOf.keySet(), type -> list(methods.getOrDefault(type, List.of()))));
            return;
        }
        // <application> <site_packages.json> <output folder> <prioritize flag>
        Path app = Path.of(args[1]);
        read(app, true);
        Matcher sitePackage = Pattern.compile("\"[^\"]*\": \"([^\"]*)\"").matcher(Files.readString(Path.of(args[2])));
        while (sitePackage.find()) {
            read(Path.of(sitePackage.group(1)), false);
        }
        Path out = Files.createDirectories(Path.of(args[3], "out"));
        Path project = Files.createDirectories(Path.of(args[3], baseName(app.getFileName().toString())));
        Map<String, List<String>> typesOf = assemblyOf.keySet().stream()
                .collect(Collectors.groupingBy(type -> baseName(assemblyOf.get(type)), LinkedHashMap::new, Collectors.toList()));
        Files.writeString(out.resolve("fullTypeNames.json"), json(typesOf.keySet(), assembly -> typesOf.get(assembly).stream()
                .map(type -> list(List.of(type.split("\\.")))).collect(Collectors.joining(", ", "[", "]"))));

        // One DOT file for each assembly that the application's types reach: its types reached, and what uses them.
        Deque<String> queue = assemblyOf.keySet().stream().filter(type -> assemblyOf.get(type).equals(app.getFileName().toString()))
                .collect(Collectors.toCollection(ArrayDeque::new));
        Set<String> reached = new HashSet<>(queue);
        Map<String, StringBuilder> dots = new LinkedHashMap<>();
        Function<String, StringBuilder> dotOf = type -> dots.computeIfAbsent(assemblyOf.get(type), assembly -> new StringBuilder());
        while (!queue.isEmpty()) {
            String type = queue.poll();
            dotOf.apply(type).append("  \"").append(type).append("\";\n");
            for (String used : uses.getOrDefault(type, List.of())) {
                if (assemblyOf.containsKey(used)) {
                    dotOf.apply(used).append("  \"").append(type).append("\" -> \"").append(used).append("\";\n");
                    if (reached.add(used)) {
                        queue.add(used);
                    }
                }
            }
        }
        for (Map.Entry<String, StringBuilder> dot : dots.entrySet()) {
            Files.writeString(project.resolve(dot.getKey() + ".dot"), "digraph G {\n" + dot.getValue() + "}\n");
        }
    }

    /**
     * Reads an assembly description. A file that is none fails the run, as the real tool fails on a PE file with
     * no managed metadata, when it is required; otherwise it is skipped.
     */
    static void read(Path file, boolean required) throws IOException {
        List<String[]> lines = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).lines().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#")).map(line -> line.split("\\s+")).collect(Collectors.toList());
        if (lines.isEmpty() || !lines.get(0)[0].equals("type")
                || lines.stream().anyMatch(words -> words.length != 2 || !words[0].matches("type|method|uses"))) {
            if (required) {
                System.err.println("ICSharpCode.Decompiler.Metadata.PEFileNotSupportedException: PE file does not contain any managed metadata: " + file);
                System.exit(1);
            }
            return;
        }
        String type = null;
        for (String[] words : lines) {
            if (words[0].equals("type")) {
                type = words[1];
                assemblyOf.put(type, file.getFileName().toString());
            } else {
                (words[0].equals("method") ? methods : uses).computeIfAbsent(type, key -> new ArrayList<>()).add(words[1]);
            }
        }
    }

    static String baseName(String fileName) {
        return fileName.replaceFirst("\\.[^.]*$", "");
    }

    static String json(Collection<String> keys, Function<String, String> value) {
        return keys.stream().map(key -> "\"" + key + "\": " + value.apply(key)).collect(Collectors.joining(",\n  ", "{\n  ", "\n}\n"));
    }

    static String list(List<String> items) {
        return items.stream().map(item -> "\"" + item + "\"").collect(Collectors.joining(", ", "[", "]"));
    }
}

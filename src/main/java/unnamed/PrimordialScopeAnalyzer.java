/*
 * Resolves vulnerable library elements against a scope built from a classpath. analyze prepares
 * the scope files and writes a scope description listing the standard library, a primordial model
 * jar and the classpath entries that ScopeFiles appends. It loads that description through
 * JarLoader into a LoadedScope and releases the loader. resolveElements then looks up each
 * element's class or member in that scope. Resolved elements are recorded per library through
 * FileKeys, and unresolved ones go to the base class's recordFailure.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class PrimordialScopeAnalyzer extends VulnAnalyzerBase {

    // === FIELDS

    private final String outputDir;
    private final String scopeName;
    private final String classpath;

    // === CONSTRUCTORS

    public PrimordialScopeAnalyzer(
        final String scopeName,
        final String outputDir,
        Map<String, Map<String, Status>> statusMap,
        DotNetTypeMapLoader resultSink,
        final String classpath
    ) {
        super(statusMap, resultSink);
        this.scopeName = scopeName;
        this.outputDir = outputDir;
        this.classpath = classpath;
    }

    // === METHODS

    @Override
    @SneakyThrows
    public final void analyze(
            final String appPath,
            final AnalysisVulnerabilityElements vulnerabilities) {
        // Splitting on the platform path separator gives one jar path per piece; the same split is
        // repeated for appendEntries below.
        final String[] jarFiles = classpath.split(File.pathSeparator);

        ScopeFiles.prepare(classpath, appPath, scopeName, Sets.newHashSet(jarFiles));

        // create model for external jars
        final HashSet<AnalysisLibVulnerability> noFilesVuln = new HashSet<>();

        // The description file has a fixed name under outputDir and is overwritten on each run.
        final String outputFilePath = outputDir + "/extensionOnlyScopeFile";
        final Set<String> jarsSet = Sets.newHashSet(jarFiles);

        final StringBuilder builder = new StringBuilder();
        builder.append(
                "Primordial,Java,stdlib,none\r\n"
                        +
                        "Primordial,Java,jarFile,primordial.jar.model\r\n");

        ScopeFiles.appendEntries(appPath, jarsSet, builder,
                classpath.split(File.pathSeparator), noFilesVuln);

        // The file must be fully written and closed before JarLoader reads it, which
        // try-with-resources ensures here.
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outputFilePath))) {
            writer.write(builder.toString());
        }


        final ScopeLoader loader =
                JarLoader.load(outputFilePath, ToolAnchor.class.getClassLoader());

        final LoadedScope scope;
        // The loader is released even when loading the scope throws; the exception still
        // propagates, and @SneakyThrows lets checked ones leave analyze undeclared.
        try {
            scope = FileKeys.loadScope(loader);
        } finally {
            ScopeFiles.release(loader);
        }

        resolveElements(scope, vulnerabilities);
    }


    /**
     * Resolves every vulnerable element to a class (or a member of it) in the scope,
     * recording the resolved ones and reporting the ones that could not be resolved.
     */
    private void resolveElements(final TypeIndex scope,
                                 final AnalysisVulnerabilityElements vulnerabilities) {

        // result is created fresh for each library and grows across that library's elements. So
        // each recordResolved call gets everything resolved so far for the library.
        for (final Collection<AnalysisLibVulnerability> libs : vulnerabilities.getSha1ToElements().values()) {
            for (final AnalysisLibVulnerability lib : libs) {

                final Set<AnalysisResult<String, String>> result = new HashSet<>();
                for (final VulnerableElement elm : lib.getElements()) {
                    // elements look like "Class" or "Class:member"
                    String fieldName = null;
                    String className;
                    String key = elementKey(elm);
                    // A key such as "a.b.Foo:bar" splits into class a.b.Foo and member bar;
                    // without a colon, fieldName stays null.
                    if (key.contains(":")) {
                        String[] classAndField = key.split(":");
                        className = classAndField[0];
                        fieldName = classAndField[1];
                    } else {
                        className = key;
                    }
                    boolean resolveFailure = true;

                    // The first lookup treats the member as a nested class, so "a.b.Foo:Bar" looks
                    // up a.b.Foo$Bar.
                    ClassInfo clazz = scope.findClass(
                            MethodName.of(LoaderRef.CLASS, NameRef.of(className + "$" + fieldName)));
                    if (clazz == null) {
                        String inner = null;
                        List<String> classParts = Arrays.stream(className.split("\\."))
                                .collect(Collectors.toList());
                        String maybeClassName;
                        // When the second-to-last of at least three dotted parts starts
                        // upper-case, the last part is taken as a nested class. For example,
                        // a.b.Outer.Inner becomes a.b.Outer$Inner. The member is then looked up as
                        // a.b.Outer$Inner.bar, and failing that, as the nested class itself.
                        if (classParts.size() > 2
                                && !StringUtils.isEmpty(maybeClassName = classParts.get(classParts.size() - 2))
                                && Character.isUpperCase(maybeClassName.charAt(0))) {
                            // the last part is a nested class of the previous one
                            String method = classParts.get(classParts.size() - 1);
                            classParts.remove(classParts.size() - 1);
                            inner = String.join(".", classParts) + "$" + method;
                        }

                        if (inner != null && (clazz = scope.findClass(
                                MethodName.of(LoaderRef.CLASS, NameRef.of(inner + "." + fieldName)))) == null) {
                            clazz = scope.findClass(MethodName.of(LoaderRef.CLASS, NameRef.of(inner)));
                        }
                    }

                    ClassInfo maybeClass = clazz;
                    // If no nested form resolved, the plain class name is tried next. Failing
                    // that, the enclosing name with the last dotted part dropped is tried, which
                    // counts as resolved and is recorded under that name: a.b.Foo.run falls back
                    // to a.b.Foo.
                    if (clazz == null) {
                        if ((maybeClass = scope.findClass(MethodName.of(LoaderRef.CLASS, NameRef.of(className)))) == null
                                && className.contains(".")) {
                            String container = className.substring(0, className.lastIndexOf("."));
                            if ((maybeClass = scope.findClass(MethodName.of(LoaderRef.CLASS, NameRef.of(container)))) != null) {
                                resolveFailure = false;
                                result.add(new AnalysisResult<>(key, container));
                            }
                        }
                    } else {
                        // A nested-form hit is recorded as the owner part of its name key, with
                        // "/" turned into ".", followed by its name.
                        resolveFailure = false;
                        String name = maybeClass.getName().key.owner.toString().replace("/", ".");
                        result.add(new AnalysisResult<>(key, name + "." + maybeClass.getName().key.name.toString()));
                    }

                    // Reached when the plain class was found but no member has been checked yet.
                    // Without a member the class alone resolves the element, and nothing is added
                    // to result.
                    if (resolveFailure && maybeClass != null) {
                        if (fieldName == null) {
                            resolveFailure = false;
                        } else {
                            // try a method
                            String classType = maybeClass.getName().toString();

                            // The member check runs only for a class of the classpath jars, whose
                            // name carries LoaderRef.CLASS. Otherwise the element stays failed.
                            if (classType.contains(LoaderRef.CLASS.toString())) {
                                Collection<MethodInfo> methods = null;
                                try {
                                    methods = maybeClass.getMethods();
                                } catch (Throwable e) {
                                    logger.debug("Could not get methods of " + maybeClass
                                            + " - jar closed " + lib.getArtifactId());
                                }
                                if (methods != null) {
                                    for (final MethodInfo m : methods) {
                                        String methodName = m.getName().toString();
                                        // A method counts when either name contains the other,
                                        // e.g. member parse matches a method name containing
                                        // parse.
                                        if (methodName.contains(fieldName) ||
                                                fieldName.contains(methodName)) {
                                            resolveFailure = false;
                                        }
                                    }
                                }
                                // With no method matching, the element is still treated as
                                // resolved and recorded under its class name. A failure remains
                                // only when the class name lacks LoaderRef.CLASS.
                                if (resolveFailure) {
                                    resolveFailure = false;
                                    result.add(new AnalysisResult<>(key, className));
                                }
                            }
                        }
                    }

                    FileKeys.recordResolved(lib, result);

                    // Only elements that every lookup above left unresolved are reported, after
                    // the library's resolved set has been recorded.
                    if (resolveFailure) {
                        recordFailure(lib, elm, key);
                    }
                }
            }
        }
    }
}

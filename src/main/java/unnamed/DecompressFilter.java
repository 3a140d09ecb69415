/*
 * Decides whether an input archive must be unpacked for analysis and returns the path the analysis
 * should read. filterJar lists the input's class entries, drops those also found in each
 * dependency of the given map, and extracts framework dependencies into the work directory as it
 * goes. It then decides whether to unpack the input, extracting only the remaining class entries
 * if any. After an extraction, decompressJar lifts Spring Boot BOOT-INF/classes content to the
 * work-directory root. Class listings and the decision inputs are written to log files under
 * "decompression/".
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

/**
 * this filter decompresses the input archive into a work directory when needed,
 * using {@link ArchiveUtils#extract(String, java.util.function.Predicate, Path)},
 * and returns the path the analysis should use instead of the original file
 *
 */
public class DecompressFilter implements PathFilter {
	/**
	 * Matched against getExtension, which returns only the last extension, so "tar.gz" here only
	 * matters for comparisons with such a value.
	 */
	private static List<String> archiveExtensions = Arrays.asList("jar", "zip", "tar", "tar.gz");
	private final ViaLogger logger = ViaLogger.getInstance();
	private final File inputFile;
	private Path workDir;
	private FrameworkClasses config;
	private boolean forceJarUnzip;

	/**
	 * Field initializers run before the private constructor's body, so this name is already set
	 * when workDir is built from it.
	 */
	private String workDirName = "eua-compound-jar";

	/**
	 * config may be null, which is treated as having no frameworks.
	 */
	public DecompressFilter(File inputFile, Path workDir, boolean forceJarUnzip, FrameworkClasses config) {
		this(inputFile, workDir);
		this.forceJarUnzip = forceJarUnzip;
		this.config = config;
	}
	private DecompressFilter(File inputFile, Path workDir) {
		assert (inputFile.exists());
		assert (workDir.toFile().getParentFile().exists());
		this.inputFile = inputFile;
		// All extraction goes into this subfolder, e.g. /tmp/w becomes /tmp/w/eua-compound-jar.
		this.workDir = Paths.get(workDir.toString(), workDirName);
	}


	@Override
	public final AnalysisResult<Path,Boolean> filter(final Map<Path, String> spMap) {
		return filterJar(spMap);
	}

	/**
	 * spMap maps dependency archive paths to a string that is checked against config.frameworks.
	 * The result pairs the path to analyse with whether the input was unpacked.
	 */
	private AnalysisResult<Path,Boolean> filterJar(final Map<Path, String> spMap) {
		Path appPath;
		String updatedInputFileString;
		File sourceFile;
		sourceFile = inputFile;
		String runnableJarOrigPath;
		String extension;
		boolean isDecompressed = false;
		try {
			runnableJarOrigPath = sourceFile.getCanonicalPath();
			updatedInputFileString = runnableJarOrigPath;
			// A directory or other non-regular input skips all steps and is returned as its
			// canonical path with the flag false.
			if (Files.isRegularFile(sourceFile.toPath())) {
				extension = ArchiveUtils.getExtension(runnableJarOrigPath);
				if (extension.equals("war") || archiveExtensions.contains(extension)) {
					Collection<String> filteredClasses;
					// Keys are dotted class names, values the original entry names; the values are
					// what the extraction selector later matches against.
					Map<String, String> inputFileClasses = listClasses(inputFile.toString());
					Map<String, String> filteredClassNamesMap = new HashMap<>(inputFileClasses);
					for (Map.Entry<Path, String> entry : spMap.entrySet()) {
						//remove classes of the input file that are also found in a dependency
						Path nestedJar = entry.getKey();
						// Matching is by file name only, so a dependency with the input's name in
						// another directory is skipped too.
						if (nestedJar.toFile().getName().equals(inputFile.getName())) {
							//skip runnableJar (i.e. this archive)
							continue;
						}
						if (!filteredClassNamesMap.isEmpty()) {
							removeDuplicateClasses(filteredClassNamesMap, entry);
						}
						// Each framework dependency is unpacked (class files only) into the work
						// directory and its names added to ArchiveUtils' shared set, even when no
						// input classes remain to compare.
						if (config != null && config.frameworks.contains(entry.getValue())) {
							ArchiveUtils.listClassNames(entry.getKey().toString(), (s) -> s.endsWith(".class"), workDir);
						}
					}
					// What remains are classes found only in the input archive.
					filteredClasses = filteredClassNamesMap.values();
					logDecompression(filteredClasses, sourceFile.getName(), "filteredClasses");
					boolean hasFoundFilteredClasses = !filteredClasses.isEmpty();
					boolean containsBootInfClass = filteredClasses.stream().anyMatch((className) -> {
						return className.startsWith("BOOT-INF/classes/");
					});

					boolean hasFrameworks = config != null && !config.frameworks.isEmpty();
					// In this branch the extension is always war or listed, and a BOOT-INF class
					// implies a non-empty set, so this reduces to forceJarUnzip || hasFrameworks
					// || !filteredClasses.isEmpty().
					boolean shouldDecompress = forceJarUnzip || hasFrameworks || (hasFoundFilteredClasses || containsBootInfClass) && archiveExtensions.contains(extension) || (hasFoundFilteredClasses || containsBootInfClass) && extension.equals("war");
					logger.log("DECOMPRESS INFO - forceJarUnzip: " + forceJarUnzip);
					logger.log("DECOMPRESS INFO - hasFoundFilteredClasses: " + hasFoundFilteredClasses);
					logger.log("DECOMPRESS INFO - containsBootInfClass: " + containsBootInfClass);
					logger.log("DECOMPRESS INFO - hasFrameworks: " + hasFrameworks);
					logger.log("DECOMPRESS INFO - final decision shouldDecompress: " + shouldDecompress);

					if (shouldDecompress) {
						Path unzippedDir;
						// With a non-empty set only those entries are extracted; an empty set
						// (reachable through the force or framework flags) extracts everything.
						unzippedDir = decompressJar(runnableJarOrigPath, filteredClasses);

						updatedInputFileString = unzippedDir.toString();
						isDecompressed = true;
						// For a war the analysis root is the extracted WEB-INF/classes folder,
						// e.g. workDir/WEB-INF/classes.
						if (extension.equals("war")) {
							// prepare the classes folder of a war-file:
							updatedInputFileString = Paths.get(updatedInputFileString, "WEB-INF/classes/").toAbsolutePath().toString();
						}
					}
				} else if (extension.equals("js") ) {
					throw new AnalysisException("Could not handle java extension " + extension);
				} else {
					// Other extensions are fully extracted but isDecompressed stays false;
					// "a.tar.gz" lands here since its extension is "gz", and an ".ear" goes
					// through the zip reader.
					updatedInputFileString = decompressJar(runnableJarOrigPath, null).toString();
				}
			}
			// Without extraction this is still the input's canonical path.
			appPath = Paths.get(updatedInputFileString);

			assert (appPath.toFile().exists());
			logger.log("updated app path " + appPath.toFile().toString());
			return new AnalysisResult<>(appPath, isDecompressed);
		} catch (Exception exception) {
			// IOExceptions from listing or extraction end up here and are rethrown as
			// AnalysisException with the cause attached.
			logger.error(MessageCode.EUA170, "", "CompoundJarFilter, files could not be retrieved from jar");
			throw new AnalysisException("files could not be retrieved from jar", exception);
		}
	}

	/**
	 * Runs the same work as filter for its side effects on the work directory and the shared
	 * class-name set, discarding the result.
	 */
	@Override
	public final void applyFilter(Map<Path, String> spMap) {
		this.filterJar(spMap);
	}

	private void logDecompression(final Collection<String> paths, final String inputFile, final String name) {
		final String fileName = buildLogPath(inputFile, name);
		logger.log(name + " count: " + paths.size() + ", see file for more details: " + fileName);

		// An empty collection is counted in the log but writes no file.
		if (!paths.isEmpty()) {
			logger.logToFile(paths, fileName);
		}
	}

	private static String buildLogPath(final String inputFile, final String name) {
		// Example: "/x/app.jar" with name "filteredClasses" gives
		// "decompression/filteredClasses/app.jar.json" (with the platform separator).
		return "decompression" + File.separator + name + File.separator + new File(inputFile).getName() + ".json";
	}
	//decompress to workDir
	private Path decompressJar(String pathToJar, Collection<String> filteredClasses) throws IOException {
		Path ans;
		try {
			// null and empty both mean no filter, so the full archive is extracted.
			if (null == filteredClasses || filteredClasses.size() == 0) {
				return ArchiveUtils.extract(pathToJar, ArchiveUtils.acceptAll(), this.workDir);
			}
			ans = ArchiveUtils.extract(pathToJar, filteredClasses::contains, this.workDir);
		} catch (IOException e) {
			throw new AnalysisException("could not decompress files", e);
		}

		//for spring boot jars, copy all entries under BOOT-INF/classes to workDir root, since classes there are taken into account for analysis
		Path bootInfoClasses = Paths.get(workDir.toString(), "BOOT-INF/classes/");
		if (bootInfoClasses.toFile().exists() && bootInfoClasses.toFile().isDirectory()) {
			// Each child is copied to the same name at the work-directory root, then removed
			// before the emptied folder itself is deleted.
			for (File file : bootInfoClasses.toFile().listFiles()) {
				FileUtils.copyDirectory(file, Paths.get(this.workDir.toString(), file.getName()).toFile());
				FileUtils.deleteDirectory(file);
			}
			FileUtils.forceDelete(bootInfoClasses.toFile());
		}

		// This is the work directory, so callers see the lifted layout at the returned path.
		return ans;
	}

	/**
	 * Mutates the caller's map in place; each class name also present in the dependency is removed
	 * and logged once.
	 */
	private void removeDuplicateClasses(Map<String, String> filteredClassNamesMap, Map.Entry<Path, String> entry) throws IOException {
		Path dependencyJarPath = entry.getKey();
		//list class names in dependency
		String dependencyJar = dependencyJarPath.toString();
		Map<String, String> dependencyJarClassNames = listClasses(dependencyJar);
		//iterate dependency class names
		for (String dependencyJarClassName : dependencyJarClassNames.keySet()) {
			//check if this class name was already found on the inputfile/nested jar
			if (filteredClassNamesMap.containsKey(dependencyJarClassName)) {
				//if so, remove it from classes map
				filteredClassNamesMap.remove(dependencyJarClassName);
				logger.log("removing class duplication: dependencyJar: " + dependencyJar + ", dependencyJarClassName: " + dependencyJarClassName);
			}
		}
	}

	private Map<String, String> listClasses(String file) throws IOException {
		String extName = ArchiveUtils.getExtension(file);
		// jar, zip and tar inputs are scanned from their root; anything else (such as a war) only
		// under WEB-INF/classes/.
		if (archiveExtensions.contains(extName)) {
			return this.extractClassNames(file, "");
		} else {
			return this.extractClassNames(file, "WEB-INF/classes/");
		}
	}
	//maps each class entry to its full class name: com/example/Foo.class -> com.example.Foo
	private Map<String, String> extractClassNames(final String file, final String prefix) throws IOException {
		Collection<String> res;
		res = this.listEntries(file, prefix);
		Map<String, String> ansMap = res.stream()
				.collect(
						Collectors.toMap(
								(entryStr) -> {
									// Strips the prefix and ".class":
									// "WEB-INF/classes/com/a/B.class" gives "com.a.B".
									String withoutClassSuffix = entryStr.replace(prefix, "").replace('/', '.');
									return withoutClassSuffix.substring(0, withoutClassSuffix.length() - ".class".length());
								},
								(entryStr) -> {
									return entryStr;
								},
								(a, b) -> {
									return a;
								})
				);
		logDecompression(ansMap.values(), file, "extractedClasses");
		// An archive with no matching class entries gets its full entry list logged to help trace
		// why.
		if (ansMap.isEmpty()) {
			logZipEntries(file);
		}
		return ansMap;
	}
	//list all file names here i.e class name (under com folder, folder name is com/ and file name is Foo.class and no '.' dot chars)
	private Collection<String> listEntries(final String file, final String prefix) throws IOException {
		// Tar readers are chosen by suffix of the full name; every other file is read as zip.
		return !file.endsWith("tar") && !file.endsWith("tar.gz") ? this.listZipEntries(file, prefix) : listTarEntries(file, prefix);
	}

	private Set<String> listZipEntries(final String file, final String prefix) throws IOException {
		Set<String> ans;
		try (ZipFile zf = new ZipFile(file)) {
			ans = zf.stream().map(ZipEntry::getName).filter((entry) -> {
				return isClassEntry(entry, prefix);
			}).collect(Collectors.toSet());
		}

		return ans;
	}

	private static Collection<String> listTarEntries(final String file, final String prefix) throws IOException {
		Collection<String> ans = new HashSet<>();

		InputStream in = new FileInputStream(file);
		// A name ending in "gz" is unzipped first, so "x.tar.gz" is read as a gzip-wrapped tar.
		try (TarArchiveInputStream tin = new TarArchiveInputStream(file.endsWith("gz") ? new GzipCompressorInputStream(in) : in)) {
			for (TarArchiveEntry next = tin.getNextEntry(); next != null; next = tin.getNextEntry()) {
				String name = next.getName();
				if (isClassEntry(name, prefix)) {
					ans.add(name);
				}
			}

		}
		return ans;
	}
	//verify full class file name (i.e can be com/ etc in package name)
	private static boolean isClassEntry(final String name, final String prefix) {
		// Both prefix and suffix checks ignore case, so "Foo.CLASS" under "web-inf/classes/"
		// counts.
		String fullName = name.toLowerCase();
		return fullName.startsWith(prefix.toLowerCase()) && fullName.endsWith(".class");
	}

	private void logZipEntries(final String file) {
		// A file that cannot be opened as a zip, such as a tar, only produces a warning, so
		// logging never aborts the listing.
		try (ZipFile f = new ZipFile(file)) {
			this.logDecompression(entryNames(f), file, "zipFileEntries");
		} catch (IOException e) {
			this.logger.warn("Unable to log zip file entries: " + e.getMessage());
		}

	}

	private static List<String> entryNames(final ZipFile f) {
		return f.stream().map(ZipEntry::getName).collect(Collectors.toList());
	}
}

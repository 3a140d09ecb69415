/*
 * Runs an effective-usage vulnerability analysis of an application against its dependency tree,
 * with subclasses supplying the file-type checks, the system-path check and the analyze step.
 * prioritize drives everything: it validates the target, flattens Gson copies of the dependency
 * tree, asks the server for vulnerable elements, filters dependencies, analyzes with System.err
 * silenced, and writes the results back onto the caller's dependency objects. filteredSha1s,
 * crossLanguageSha1s, statusesBySha1 and globalResult carry state between these steps and are
 * never cleared, so a second prioritize call on the same instance sees entries left by the first.
 * Failures are logged and turned into error messages, and the reportable ones come back grouped by
 * code in an EuaResult.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.server.AnalysisFrameworkDependencies;
import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.BadElement;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.CVE;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.ApiTranslator;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public abstract class EffectiveUsageAnalysis
  implements VulnerabilitiesAnalysis
{
  /**
   * Appended to the banner and summary log lines written by prioritize.
   */
  private static final String lineSeparator = System.getProperty("line.separator");
  /**
   * Keyed to the interface class, so output from every subclass appears under that logger name.
   */
  private static final Logger logger = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);
  /**
   * Sha1s of dependencies rejected by addOrFilter, which may hold nulls and duplicates;
   * removeFilteredElements drops their server elements before analysis.
   */
  private final List<String> filteredSha1s = new LinkedList<>();
  /**
   * Lowercased sha1s whose loaded statuses include CROSS_LANGUAGE; applyVulnerabilityResults gives
   * these status-only results instead of analyzed ones.
   */
  private final Collection<String> crossLanguageSha1s = new LinkedList<>();
  /**
   * A dependency whose scope equals one of these values is rejected by isDependencyRelevant with a
   * plain log line, not an error.
   */
  private final Collection<String> ignoredScopes = Collections.singletonList("test");
  /**
   * Maps sha1 to vulnerability name to status; resultUpdater.load fills it, and the empty-request
   * path returns it as the status half of the result.
   */
  protected final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusesBySha1;
  protected AnalysisContext context;
  protected Collection<DependencyInfo> dependencies;
  /**
   * Gson copy of the roots in which deduped nodes share the children of their non-deduped twin; it
   * is protected, so subclasses can read it.
   */
  protected Collection<DependencyInfo> copiedDependencies;
  protected ProgressTracker progressTracker;
  /**
   * Filled through addBadElement and written to bad_elements.json at the end of prioritize only
   * when it is non-empty.
   */
  protected List<BadElement> badElements = new LinkedList<BadElement>();
  protected ViaLogger viaLogger = ViaLogger.getInstance();
  protected AnalysisMetadata metadata;
  protected DotNetTypeMapLoader resultUpdater;
  protected Utils utils;
  protected boolean finished;
  private File frameworkReferenceFile;
  /**
   * Starts as a (null, null) pair and is replaced by analyzeWithSuppressedErrors;
   * hasInvocationTrace reads first and updateVulnerabilityStatus reads second.
   */
  private AnalysisResult<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> globalResult;
  /**
   * Set from the analyzeFrameworks option; only when it is true is frameworkReferenceFile
   * assigned.
   */
  boolean analyzeFrameworks;

  /**
   * Identity-based, the same as Object.
   */
  public int hashCode()
  {
    return super.hashCode();
  }

  public boolean equals(Object obj)
  {
    return super.equals(obj);
  }

  /**
   * Sets up only the metadata, the loader and a placeholder result; everything else is assigned
   * inside prioritize.
   */
  public EffectiveUsageAnalysis(AnalysisContext context)
  {
    this.statusesBySha1 = new HashMap<String, Map<String, VulnerabilityAnalysisResult.Status>>();
    this.metadata = new AnalysisMetadata();
    // The loader shares this instance's metadata object, so its updates show up in metadata.json.
    this.resultUpdater = new DotNetTypeMapLoader(this.metadata);

    this.globalResult = new AnalysisResult<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>>(null, null);

    this.context = context;
  }

  /**
   * Runs prioritize, discards its EuaResult and returns only the deduplicated texts of reportable
   * errors, without their codes.
   */
  @Deprecated
  public Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> roots, Map<String, String> options)
  {
    prioritize(serverSender, roots, options);
    return collectIssueMessages();
  }

  public EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> roots, Map<String, String> options)
  {
    logger.info("--------------------Effective Usage Analysis----------------------" + lineSeparator);

    this.viaLogger.logToFile(roots, "fsa.json");
    this.viaLogger.logToFile(System.getenv(), "system_info.json");
    this.viaLogger.logToFile(System.getProperties(), "system_properties.json");

    // Heap sizes in bytes plus the processor count, written as strings for runtime_info.json.
    Map<String, String> runtimeInfo = new HashMap<>();

    Runtime runtime = Runtime.getRuntime();
    runtimeInfo.put("max_memory", String.valueOf(runtime.maxMemory()));
    runtimeInfo.put("free_memory", String.valueOf(runtime.freeMemory()));
    runtimeInfo.put("total_memory", String.valueOf(runtime.totalMemory()));
    runtimeInfo.put("available_processers", String.valueOf(runtime.availableProcessors()));

    this.viaLogger.logToFile(runtimeInfo, "runtime_info.json");

    Collection<DependencyInfo> filteredDependencies = null;
    try
    {
      this.utils = new Utils();
      FileKeys.ensureDirectory(this.context.workDir);
      if (AnalysisLibVulnerability.shouldInitializeWhitelist()) {
        AnalysisLibVulnerability.setWhitelist(new Whitelist());
      }
      this.context.options = options;
      // Boolean.parseBoolean returns false for a missing or null option, so debug is off unless
      // viaDebug is exactly "true", ignoring case; debug also stops cleanUpFiles from deleting
      // anything.
      this.context.debug = Boolean.parseBoolean(options.get("viaDebug"));
      boolean debugEnabled = this.context.debug;
      ViaLogger.getInstance().setShouldWriteToFile(debugEnabled);
      this.progressTracker = new DebugLogger(debugEnabled);

      this.analyzeFrameworks = Boolean.parseBoolean(options.get("analyzeFrameworks"));
      if (this.analyzeFrameworks) {
        // A missing analyzeFrameworksReference option makes new File(null) throw
        // NullPointerException, which the catch-all below logs as EUA170.
        this.frameworkReferenceFile = new File(options.get("analyzeFrameworksReference"));
      }

      String appPath = options.get("appPath");
      File analyzedApp = new File(appPath);
      String validationErrorMessage = String.format("Check that the -appPath parameter specifies a path to a valid %s file.", getFileType());
      // A missing path logs "file does not exist"; an existing path that the subclass rejects logs
      // "invalid file type". Either way the AnalysisException ends the run through the catch
      // below.
      if ((!analyzedApp.exists()) || (!isValidTargetFile(analyzedApp))) {
        String message = analyzedApp.exists() ? "invalid file type" : "file does not exist";
        this.viaLogger.error(MessageCode.EUA190, validationErrorMessage, message);
        throw new AnalysisException("invalid target file:" + appPath);
      }
      this.metadata.setAppPath(appPath);
      this.context.appPath = appPath;

      this.progressTracker.start();
      // Keeps the caller's own roots so the finally block can copy results back onto them; every
      // later step works on copies.
      this.dependencies = roots;
      this.copiedDependencies = deepCopy(this.dependencies);

      linkDedupedChildren(this.copiedDependencies);

      // A second copy is needed because collectDependencies clears children as it flattens, and
      // copiedDependencies must keep its tree shape.
      Collection<DependencyInfo> fsaDependencies = deepCopy(this.dependencies);

      Set<DependencyInfo> dependenciesContainersToBeAnalyzed = new HashSet<DependencyInfo>();

      Set<String> collectedDependencies = new HashSet<String>();
      // Flattens the tree into a set of non-deduped nodes, each visited once by sha1, or by
      // toString when the sha1 is null. Example: root A with children B and deduped D, and B with
      // child C, yields A, B and C, all with their children cleared.
      fsaDependencies.forEach(dependencyInfo -> {
        if ((!collectedDependencies.contains(dependencyInfo.getSha1())) && (!collectedDependencies.contains(dependencyInfo.toString())))
          collectDependencies(dependencyInfo, dependenciesContainersToBeAnalyzed, collectedDependencies);
      });
      List<DependencyInfo> containersToBeAnalyzed = Lists.newArrayList(dependenciesContainersToBeAnalyzed);
      LinkedList<DependencyInfo> allDependencies = new LinkedList<DependencyInfo>();
      // The collected nodes have no children left, so each root adds only itself and
      // allDependencies becomes a flat list in HashSet order.
      containersToBeAnalyzed.forEach(root -> collectAllDependencies(root, allDependencies));
      filteredDependencies = allDependencies;
      // filteredDependencies is already assigned at this point, so after this exception the
      // finally block still copies results back, from an empty list.
      if (allDependencies.isEmpty()) {
        throw new EmptyDependenciesException("dependencies==empty");
      }
      this.metadata.startScan();

      this.progressTracker.update(currentProgress());
      this.progressTracker.update(currentProgress());
      // Returns the server's vulnerable elements for the flat list; on failure this throws after
      // logging EUA020 or EUA025.
      AnalysisVulnerabilityElements serverElements = fetchVulnerabilityElements(serverSender, filteredDependencies);
      if (null != serverElements) {
        this.viaLogger.logToFile(serverElements, "app.json");
      }
      AnalysisRequest request;
      // A null or empty reply skips filtering and loading, and the EMPTY request makes
      // analyzeWithSuppressedErrors return an empty result without analyzing.
      if ((serverElements == null) || (serverElements.isEmpty())) {
        this.viaLogger.log("No vulnerable elements. Ending analysis.");
        request = AnalysisRequest.EMPTY;
      } else {
        // Rejected dependencies are left out of filteredDeps and their sha1s recorded in
        // filteredSha1s; filteredDependencies itself stays complete and still receives results
        // later.
        Collection<DependencyInfo> filteredDeps = filterDependencies(serverElements, filteredDependencies, this.context.appPath);

        AnalysisFrameworkDependencies analysisDependencies = new AnalysisFrameworkDependencies();
        InputStream frameworkParamsInputStream = null;
        // A reference file from the options wins when it exists; otherwise the bundled
        // /localframework.txt resource is read.
        if ((this.frameworkReferenceFile != null) && (this.frameworkReferenceFile.exists()))
          frameworkParamsInputStream = new FileInputStream(this.frameworkReferenceFile);
        else {
          frameworkParamsInputStream = getClass().getResourceAsStream("/localframework.txt");
        }
        analysisDependencies.addFrameworkFile(new BufferedReader(new InputStreamReader(frameworkParamsInputStream)));

        FrameworkClasses frameworkClasses = analysisDependencies.getFrameworkClasses(filteredDeps);

        this.viaLogger.logToFile(filteredDeps, "fsa_filtered.json");

        // Must run after filterDependencies has filled filteredSha1s, so rejected dependencies'
        // elements never reach the loader or the analysis.
        removeFilteredElements(serverElements);

        // The source type equal to FALLBACK_KEY is replaced by FALLBACK_VALUE; any other value is
        // passed through unchanged.
        this.resultUpdater.load(serverElements, this.statusesBySha1, this.context.sourceType.equals(AnalysisContext.FALLBACK_KEY) ? AnalysisContext.FALLBACK_VALUE : this.context.sourceType);

        // Cross-language sha1s are compared in lower case. Example: statuses {"ABC": {v1:
        // CROSS_LANGUAGE}} give "abc", which removes a server entry keyed "Abc" so it is not
        // analyzed.
        Set<String> crossSha1s = this.statusesBySha1.entrySet().stream().filter(
          map -> 
          map.getValue().containsValue(VulnerabilityAnalysisResult.Status.CROSS_LANGUAGE)).map(
          map -> 
          map.getKey().toLowerCase()).collect(Collectors.toSet());

        serverElements.getSha1ToElements().entrySet().removeIf(
          entry -> crossSha1s.contains(entry.getKey().toLowerCase()));

        if (!crossSha1s.isEmpty()) {
          this.viaLogger.log("crossLanguageSha1s: " + String.join(",", crossSha1s));
        }
        this.crossLanguageSha1s.addAll(crossSha1s);

        new File(this.context.workDir).mkdirs();

        request = new AnalysisRequest(this.context.appPath, filteredDeps, frameworkClasses, serverElements);
      }

      // Reassigns the shared result that updateVulnerabilityStatus and hasInvocationTrace read
      // later.
      this.globalResult = analyzeWithSuppressedErrors(request);

      this.progressTracker.update(currentProgress());
      this.viaLogger.safeLogInfo(this.globalResult, "globalVulnerabilityAnalysisResult: ");
      Set<VulnerabilityAnalysisResult> analysisResult = ApiTranslator.toAnalysisResults(this.globalResult.first, translationOption());

      this.progressTracker.update(currentProgress());
      this.viaLogger.safeLogInfo(analysisResult, "analysisResult: ");
      // Applies results to the full flat list, not only filteredDeps, so filtered-out dependencies
      // still get an empty result.
      applyVulnerabilityResults(request, filteredDependencies, analysisResult);

      this.progressTracker.update(currentProgress()); this.viaLogger.logToFile(filteredDependencies, "result.json");

      this.metadata.endScan();
      this.progressTracker.finish();
    } catch (Throwable e) {

      if (e.getMessage() != null) {
        this.viaLogger.log("Unexpected error, message: " + e.getMessage());
      }
      this.viaLogger.log(e.toString());
      this.viaLogger.log(Arrays.toString(e.getStackTrace()));
      if (e.getCause() != null) {
        this.viaLogger.log(e.getCause().toString());
      }
      this.viaLogger.error(MessageCode.EUA170, "", "runAnalysis");
    }
    finally
    {
      // Copies results from the flat copies back onto the caller's roots by sha1; it is skipped
      // when the run failed before the dependency list was built.
      if (filteredDependencies != null) {
        copyVulnerabilityResults(this.dependencies, filteredDependencies);
      }
      this.viaLogger.logToFile(this.metadata, "metadata.json", new MetadataJsonWriter());
    }

    try {
      // Cleanup failures are logged as EUA150 and do not affect the returned result.
      cleanUpFiles();
    } catch (Exception e) {
      String exceptionMessage = String.join(System.lineSeparator(), ":" + e.getMessage());
      this.viaLogger.log(MessageCode.EUA150 + ": " + exceptionMessage);
    }

    // Seconds are formatted as H:MM:SS from the absolute value. Example: 3725 gives "1:02:05", and
    // a negative total gets a leading "-".
    long durationSeconds = (int)this.metadata.getTotalScanSeconds();
    Duration analysisDuration = Duration.ofSeconds(durationSeconds);
    long seconds = analysisDuration.getSeconds();
    String duration = String.format("%d:%02d:%02d", Math.abs(seconds) / 3600L, Math.abs(seconds) % 3600L / 60L, Math.abs(seconds) % 60L);
    logger.info("Analysis finished (" + (seconds < 0L ? "-" + duration : duration) + ")                                         " + lineSeparator);
    logger.info("SUMMARY");
    logger.info("----------------------------------------" + lineSeparator);
    if (this.viaLogger.hasErrors()) {
      logger.info("Issues encountered during analysis:" + System.lineSeparator() + String.join(System.lineSeparator(), collectIssueMessages()));
      if (this.context.debug)
        logger.info("For more details please check the log file :" + this.viaLogger.getFilename());
    }
    else {
      logger.info("[EUA000] Analysis completed successfully");
    }
    logger.info("------------------------------------------------------------------" + lineSeparator);
    if (this.badElements.size() > 0) {
      this.viaLogger.logToFile(this.badElements, "bad_elements.json");
    }
    // Reportable messages are grouped by code, each mapping to a set, so identical texts under one
    // code collapse into one.
    Map<MessageCode, Set<String>> resultMap = this.viaLogger.getMessages().stream().filter(this::isReportable).collect(Collectors.groupingBy(
      MessagesEntry::getCode, 
      Collectors.mapping(MessagesEntry::getMessage, 
      Collectors.toSet())));

    return new EuaResult(resultMap);
  }

  /**
   * Counts errors whose code is null or is not EUA-internal, so code-less errors from
   * viaLogger.error(String) are reported.
   */
  private boolean isReportable(MessagesEntry msg) {
    return msg.isError() && (!(msg.code != null && msg.code.isEuaInternal()));
  }

  /**
   * A Gson round trip builds new objects, so clearing children or attaching results on the copies
   * leaves the originals untouched.
   */
  private static Collection<DependencyInfo> deepCopy(Collection<DependencyInfo> dependencies) {
    Collection<DependencyInfo> targetCollection = new LinkedList<>();
    Gson gson = new Gson();
    dependencies.forEach(dependencyInfo -> targetCollection.add(gson.fromJson(gson.toJson(dependencyInfo), DependencyInfo.class)));
    return targetCollection;
  }

  /**
   * The first argument receives results and the second supplies them. Each target dependency gets
   * the first non-null result among source dependencies with the same sha1; every source sha1 must
   * also be a key in the target grouping.
   */
  private void copyVulnerabilityResults(Collection<DependencyInfo> copiedCollection, Collection<DependencyInfo> collectionToCopy) {
    Map<String, List<DependencyInfo>> nonClassifiedCopiedCollection = this.utils.groupBySha1(collectionToCopy);

    Map<String, List<DependencyInfo>> classifiedCollectionToCopy = this.utils.groupBySha1(copiedCollection);
    nonClassifiedCopiedCollection.forEach((sha1, copiedDependency) -> 
    {

      classifiedCollectionToCopy.get(sha1).forEach(dependencyInfo -> {
        Optional<DependencyInfo> vulnerabilityAnalysisResultResult = 
        copiedDependency.stream().filter(dependency -> !(dependency.getVulnerabilityAnalysisResult() == null ) ).findFirst();

        if (vulnerabilityAnalysisResultResult.isPresent())
          dependencyInfo.setVulnerabilityAnalysisResult(vulnerabilityAnalysisResultResult.get().getVulnerabilityAnalysisResult());
      });});
  }

  /**
   * Texts only; the Set drops duplicate messages across different codes.
   */
  private Set<String> collectIssueMessages() {
    return this.viaLogger.getMessages().stream().filter(this::isReportable).map(MessagesEntry::getMessage).collect(Collectors.toSet());
  }

  protected abstract String getFileType();

  @SneakyThrows
  protected void cleanUpFiles()
  {
    if (!this.context.debug) {
      if (this.viaLogger.getFilename().toFile().exists())
        Files.delete(this.viaLogger.getFilename());
      FileUtils.deleteDirectory(Paths.get(this.context.workDir).toFile());
      FileUtils.deleteDirectory(this.viaLogger.getFilename().getParent().toFile());
    }
  }

  /**
   * Deduped nodes are skipped entirely: they are not added, not recorded and not descended into. A
   * non-deduped node is recorded before recursion, so cycles and repeated subtrees are visited
   * once, and its children are cleared afterwards, which mutates the node.
   */
  private void collectDependencies(DependencyInfo rootDependency, Collection<DependencyInfo> collection, Set<String> collectedDependencies)
  {
    if (!rootDependency.isDeduped()) {
      collection.add(rootDependency);
      if (rootDependency.getSha1() != null)
        collectedDependencies.add(rootDependency.getSha1());
      else {
        collectedDependencies.add(rootDependency.toString());
      }
      rootDependency.getChildren().forEach(dependencyInfo -> {
        if ((!collectedDependencies.contains(dependencyInfo.getSha1())) && (!collectedDependencies.contains(dependencyInfo.toString())))
          collectDependencies(dependencyInfo, collection, collectedDependencies);
      });
      rootDependency.getChildren().clear();
    }
  }

  /**
   * Pre-order traversal with no visited check, so a node reachable along two paths is added twice.
   */
  private void collectAllDependencies(DependencyInfo rootDependency, Collection<DependencyInfo> dependencies) {
    dependencies.add(rootDependency);
    rootDependency.getChildren().forEach(dependencyInfo -> collectAllDependencies(dependencyInfo, dependencies));
  }

  /**
   * With no server elements the nodes are judged alone and their children are left as they are.
   * Otherwise children are filtered first, then the node is judged with hasVulnerabilities telling
   * whether the server returned elements for its exact sha1.
   */
  private Collection<DependencyInfo> filterDependencies(AnalysisVulnerabilityElements serverElements, Collection<DependencyInfo> dependencies, String appPath) {
    List<DependencyInfo> filteredDependencies = new LinkedList<>();
    for (DependencyInfo dependency : dependencies)
      if (serverElements == null) {
        addOrFilter(filteredDependencies, dependency, shouldInclude(serverElements, appPath, dependency));
      } else {
        dependency.setChildren(filterDependencies(serverElements, dependency.getChildren(), appPath));
        addOrFilter(filteredDependencies, dependency, isDependencyRelevant(serverElements, appPath, dependency, 
          serverElements.getSha1ToElements().containsKey(dependency.getSha1())));
      }
    return filteredDependencies;
  }

  /**
   * A rejected dependency's sha1 is recorded even when it is null or already present.
   */
  private void addOrFilter(List<DependencyInfo> filteredDependencies, DependencyInfo dependency, boolean include) {
    if (include) {
      filteredDependencies.add(dependency);
    } else {
      this.filteredSha1s.add(dependency.getSha1());
    }
  }

  /**
   * Judges a dependency as if the server had no elements for it.
   */
  protected boolean shouldInclude(AnalysisVulnerabilityElements serverElements, String appPath, DependencyInfo dependency) { return isDependencyRelevant(serverElements, appPath, dependency, false);
  }

  /**
   * Checks run in order, and the first failure rejects: the system path equals the app's canonical
   * path (only when the subclass enables it), an IOException occurs, the scope is ignored, there
   * is no system path, or the type is disallowed. Past those, the dependency is relevant only if
   * some non-blank path is a supported file.
   */
  protected boolean isDependencyRelevant(AnalysisVulnerabilityElements serverElements, String appPath, DependencyInfo dependency, boolean hasVulnerabilities) {
    try {

      if (shouldCheckSystemPath()) {
        String currSystemPath = dependency.getSystemPath();
        if ((currSystemPath != null) && (new File(currSystemPath).getCanonicalPath().equals(new File(appPath).getCanonicalPath())))
        {
          this.viaLogger.error("Dependency Info has application systemPath. Sha1: " + dependency.getSha1() + " system paths: " + String.join(",", getSystemPaths(dependency)));
          return false;
        }
      }
    } catch (IOException e) {
      this.viaLogger.error("IOException: failed to compare Dependency Info systemPath to application system path." + "Sha1: " + dependency.getSha1() + " system paths: " + String.join(",", getSystemPaths(dependency)) + " Exception message: " + e.getMessage());
      return false;
    }

    if (this.ignoredScopes.contains(dependency.getScope())) {
      this.viaLogger.log("Ignoring dependency with scope " + dependency.getScope() + ", Sha1: " + dependency.getSha1() + " artifactId: " + dependency.getArtifactId() + " groupId: " + dependency.getGroupId());
      return false;
    }if (getSystemPaths(dependency).isEmpty()) {
      logDependencyError(dependency);
      return false;
    }if (!isTypeAllowed(dependency.getType())) {
      this.viaLogger.debug("Invalid package type filtered: " + dependency.getType() + " (artifactId:" + dependency.getArtifactId() + ") , sha1: " + dependency.getSha1());
      return false;
    }

    boolean isChildRelevant = false;
    for (String systemPath : getSystemPaths(dependency)) {
      // A missing or empty file only triggers handleMissingFile; rejection still depends on
      // isSupportedFile below.
      if ((StringUtils.isBlank(systemPath)) || (!isNonEmptyFile(new File(systemPath)))) {
        handleMissingFile(dependency, systemPath);
      }

      // Runs once per system path, so with several paths the children are re-filtered and rejected
      // sha1s may be recorded again.
      dependency.setChildren(filterDependencies(serverElements, dependency.getChildren(), appPath));

      if (StringUtils.isNotBlank(systemPath)) {
        if (isSupportedFile(new File(systemPath))) {
          isChildRelevant = true;
        }
        else if (isPathAccepted(systemPath))
          logDependencyError(dependency);
        else
          this.viaLogger.debug("Invalid dependency filtered: " + systemPath + " (artifactId:" + dependency.getArtifactId() + ") , sha1: " + dependency.getSha1());
      }
    }
    return isChildRelevant;
  }

  /**
   * Accepts every path, so an unsupported file is logged as an EUA010 error rather than a debug
   * line.
   */
  protected boolean isPathAccepted(String systemPath) {
    return true;
  }

  /**
   * Hook for subclasses; the base logs the same EUA010 error used for a missing system path.
   */
  protected void handleMissingFile(DependencyInfo dependency, String systemPath) {
    logDependencyError(dependency);
  }

  private void logDependencyError(DependencyInfo dependency) {
    this.viaLogger.error(MessageCode.EUA010, "(artifactId:" + dependency.getArtifactId() + ")", "artifactId: " + dependency.getArtifactId() + ", sha1: " + dependency.getSha1());
  }

  /**
   * Returns at most one path: the system path, or an empty list when it is null.
   */
  protected List<String> getSystemPaths(DependencyInfo dependency)
  {
    String path = dependency.getSystemPath();

    if (null != path) {
      return Collections.singletonList(path);
    }

    return Collections.emptyList();
  }

  protected abstract boolean shouldCheckSystemPath();

  /**
   * First pass: each translated result is attached to every dependency whose sha1 equals its match
   * value, which must be a key of the grouping. Second pass: dependencies still without a result
   * get an empty one, and cross-language ones also get their loaded statuses with empty element
   * sets.
   */
  private void applyVulnerabilityResults(AnalysisRequest request, Collection<DependencyInfo> requestDescriptorElements, Set<VulnerabilityAnalysisResult> analysisResults) {
    Map<String, List<DependencyInfo>> sha1ToDependency = this.utils.groupBySha1(requestDescriptorElements);
    analysisResults.forEach(analysisResult -> sha1ToDependency.get(analysisResult.getMatchValue()).forEach(dependencyInfo -> dependencyInfo.setVulnerabilityAnalysisResult(analysisResult)));

    for (List<DependencyInfo> dependencies : this.utils.groupBySha1(requestDescriptorElements).values()) {
      String sha1 = dependencies.iterator().next().getSha1();
      String additionalSha1 = dependencies.iterator().next().getAdditionalSha1();
      String fullSHA1 = dependencies.iterator().next().getFullHash();

      for (DependencyInfo dependency : dependencies) {
        if (dependency.getVulnerabilityAnalysisResult() == null) {
          VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
          dependency.setVulnerabilityAnalysisResult(result);
          if (this.crossLanguageSha1s.contains(dependency.getSha1().toLowerCase())) {
            // The status lookup uses the sha1 in its original case, while the membership check
            // above uses lower case.
            result.setVulnerableElementsStatus(this.statusesBySha1.get(dependency.getSha1()));
            this.statusesBySha1.get(dependency.getSha1()).forEach(
              (s, status) -> result.getVulnerableElements().put(
              s, 
              Collections.emptySet()));
          }
        }
      }
      // The group's hashes are taken from its first dependency, so all members are assumed to
      // share them.
      updateVulnerabilityStatus(request, dependencies, sha1, additionalSha1, fullSHA1);
    }
  }

  /**
   * Only the result held by the group's first dependency is updated. It records a status for each
   * server vulnerability whose sha1 equals the matched key, defaulting to SUCCESS when the
   * analysis gave none.
   */
  private void updateVulnerabilityStatus(AnalysisRequest request, List<DependencyInfo> dependencies, String sha1, String additionalSha1, String fullSHA1) {
    Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusBySha1 = this.globalResult.second;

    Map<String, Collection<AnalysisLibVulnerability>> sha1ToElements = request.vulnerabilityElements.getSha1ToElements(); String didResultsComeFromSha1 = sha1;
    // Tries sha1, then additionalSha1, then the full hash. Example: if "a1" is absent and "b2" is
    // present, elements are read under "b2".
    if (!sha1ToElements.containsKey(didResultsComeFromSha1))
      didResultsComeFromSha1 = additionalSha1;
    if (!sha1ToElements.containsKey(didResultsComeFromSha1)) {
      didResultsComeFromSha1 = fullSHA1;
    }
    if (sha1ToElements.containsKey(didResultsComeFromSha1))
    {
      VulnerabilityAnalysisResult result = dependencies.iterator().next().getVulnerabilityAnalysisResult();

      for (AnalysisLibVulnerability vulnerability : sha1ToElements.get(didResultsComeFromSha1))
        if (vulnerability.getSha1().equals(didResultsComeFromSha1)) {
          // The match value reports which hash the server matched the element by, so the result
          // lines up with the hash the dependency was identified by.
          if (vulnerability.isAddedByFullHash()) {
            result.setMatchValue(fullSHA1);
          } else {
            if (vulnerability.isAddedByAdditionalSha1())
            {
              result.setMatchValue(additionalSha1);
            } else {
              result.setMatchValue(didResultsComeFromSha1);
            }
          }

          String vulnerabilityName = vulnerability.getVulnerability();

          // Counts a green shield when the analysis recorded no status for this vulnerability and
          // found no invocation trace for it.
          if ((!statusBySha1.getOrDefault(vulnerability.getSha1(), new HashMap<>()).containsKey(vulnerability.getVulnerability())) && (!hasInvocationTrace(vulnerability))) {
            this.metadata.incrementGreenShield(new CVE(vulnerabilityName, vulnerability.getSha1()));
          }

          VulnerabilityAnalysisResult.Status allStatus = statusBySha1.getOrDefault(vulnerability.getSha1(), new HashMap<>()).getOrDefault(vulnerabilityName, VulnerabilityAnalysisResult.Status.SUCCESS);
          result.getVulnerableElementsStatus().put(vulnerabilityName, allStatus);

          // Ensures every vulnerability with a status also has an element entry, empty when no
          // elements were found.
          if (!result.getVulnerableElements().containsKey(vulnerabilityName))
          {
            result.getVulnerableElements().put(vulnerabilityName, Collections.emptySet());
          }
        }
    }
  }

  /**
   * True only when some traced element under the vulnerability's sha1 has a trace for the same
   * vulnerability name with at least one code invocation.
   */
  private boolean hasInvocationTrace(AnalysisLibVulnerability vulnerability) {
    Map<String, Collection<AnalysisVulnerableElement>> sha1ToVulns = this.globalResult.first.getSha1ToVulnerableElements();

    if (sha1ToVulns.containsKey(vulnerability.getSha1())) {
      for (AnalysisVulnerableElement element : sha1ToVulns.get(vulnerability.getSha1()))
        for (AnalysisVulnerabilityTrace trace : element.getVulnerableTraces())
          if ((trace.getVulnerability().equals(vulnerability.getVulnerability())) && (trace.getCodeInvocations().size() > 0)) {
            return true;
          }
    }
    return false;
  }

  /**
   * The base allows every package type; subclasses may narrow this.
   */
  protected boolean isTypeAllowed(String type)
  {
    return true;
  }

  @SneakyThrows
  private AnalysisVulnerabilityElements fetchVulnerabilityElements(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> filteredDependencies)
  {
    try {
      this.viaLogger.log("sendCheckVulnerabilities");
      // The query is timed in metadata; on failure endElementsQuery is not reached.
      this.metadata.startElementsQuery();

      AnalysisVulnerabilityElements serverElements = serverSender.send(filteredDependencies);
      this.metadata.endElementsQuery();
      this.viaLogger.log("serverElements Received");
      return serverElements;
    } catch (Exception e) {
      String errorMessage = e.getMessage();
      if (e.getCause() != null) {
        errorMessage = errorMessage + " " + e.getCause().toString();
      }
      // A disabled-organization exception is reported as EUA025 and anything else as EUA020. The
      // AnalysisException then aborts prioritize into its catch.
      this.viaLogger.error(e instanceof FSAgentServer.OrganizationEUANotEnabledException ? MessageCode.EUA025 : MessageCode.EUA020, "", "sendCheckVulnerabilities:" + errorMessage);

      throw new AnalysisException("sendCheckVulnerabilities:" + errorMessage);
    }
  }

  private void removeFilteredElements(AnalysisVulnerabilityElements serverElements) {
    // Copying into a HashSet removes duplicate sha1s, so each one is removed and logged once.
    for (String s : new HashSet<String>(this.filteredSha1s)) {

      if (serverElements.getSha1ToElements().remove(s) != null)
        this.viaLogger.log(String.format("element of a filtered dependency [%s] will not be analyzed", s));
    }
  }

  // Runs the analysis with System.err silenced, restoring it afterwards.
  @SneakyThrows
  private AnalysisResult<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyzeWithSuppressedErrors(AnalysisRequest request)
  {
    // Saved before replacement so the finally block restores it even when analyze throws;
    // System.err is global, so other threads are silenced too while this runs.
    PrintStream originalErrorStream = System.err;
    try {
      try (PrintStream silentStream = new SilentErrorStream()) {
        System.setErr(silentStream);

        // EMPTY is compared by identity, so only the shared constant skips analysis.
        if (request != AnalysisRequest.EMPTY) {
          AnalysisResult<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> result = analyze(request);
          this.viaLogger.log("analysis end"); return result;
        }
        // Pairs an empty global result with statusesBySha1, which the empty-request path never
        // loaded, so later status lookups fall back to SUCCESS.
        return new AnalysisResult<>(new GlobalVulnerabilityAnalysisResult(), this.statusesBySha1);
      }
    } finally {
      System.setErr(originalErrorStream);
    }
  }

  /**
   * By default, any file the subclass calls supported is a valid target.
   */
  protected boolean isValidTargetFile(File analyzedApplication)
  {
    return isSupportedFile(analyzedApplication);
  }

  // Deduped dependencies get the children of the non-deduped dependency with the same sha1.
  private static void linkDedupedChildren(Collection<DependencyInfo> roots)
  {
    // Holds the last non-deduped node seen for each sha1 in breadth-first order; deduped nodes are
    // not descended into in this pass.
    Map<Sha1Key, DependencyInfo> nonDedupedDependencies = new HashMap<>();

    Queue<DependencyInfo> queue = new LinkedList<>(roots);
    while (!queue.isEmpty()) {
      DependencyInfo dependency = queue.poll();
      if (!dependency.isDeduped()) {
        nonDedupedDependencies.put(new Sha1Key(dependency.getSha1()), dependency);
        if (dependency.getChildren() != null)
        {
          queue.addAll(dependency.getChildren());
        }
      }
    }
    // Second pass: a deduped node takes over the children list of its non-deduped twin, and is
    // left unchanged when its sha1 is null or has no twin. Nothing below a deduped node is
    // visited.
    queue = new LinkedList<>(roots);
    while (!queue.isEmpty()) {
      DependencyInfo dependency = queue.poll();
      if (dependency.isDeduped()) {
        Sha1Key sha1 = new Sha1Key(dependency.getSha1());
        if ((sha1.value == null) || (!nonDedupedDependencies.containsKey(sha1)))
          continue;
        dependency.setChildren(nonDedupedDependencies.get(sha1).getChildren());
      }
      else
      {
        queue.addAll(dependency.getChildren());
      }
    }
  }public boolean isNonEmptyFile(File file) {
    // Any exception from exists or length, such as a SecurityException, is swallowed and the file
    // counts as missing or empty.
    boolean isValid = false;
    try
    {
      isValid = (file.exists()) && (file.length() > 0L);
    }
    catch (Exception ignored)
    {
    }
    return isValid;
  }

  /**
   * Final, so every subclass records bad elements the same way; they are dumped to
   * bad_elements.json after the run.
   */
  protected final void addBadElement(AnalysisLibVulnerability vulnerability, VulnerableElement element)
  {
    BadElement badElement = new BadElement(element, vulnerability.getArtifactId(), vulnerability.getVulnerability(), vulnerability.getSha1());
    this.badElements.add(badElement);
  }
}

/*
 * Reads Node.js package metadata from package.json: a single string field, whether a dependency is
 * declared, the module's entry file, and a name/version identifier. getMainFile climbs from a
 * nested directory to the module root directly under node_modules or a scope folder. It then
 * resolves the entry from "main", falling back to index.js or a file named after the directory.
 * getPackageIdentifier builds on readPackageJsonField and turns read failures into an empty
 * result.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public final class NodePackageUtils
{
    /**
     * Used only by getPackageIdentifier to log read failures.
     */
    private static ViaLogger logger = ViaLogger.getInstance();

    @SneakyThrows
    public static String readPackageJsonField(File dir, String field)
    {
        // Returns null when the directory is missing, it has no package.json, or the field is
        // absent.
        if (!dir.isDirectory())
            return null;

        File packageJsonFile = new File(dir, "package.json");
        if (packageJsonFile.isFile())
        {
            String json = FileUtils.readFileToString(packageJsonFile);
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(field))
                return jsonObject.getString(field);
        }

        return null;
    }

    @SneakyThrows
    public static boolean hasDependency(File packageJsonFile, String dep) {
        // The parameter must be the directory that holds package.json; a non-directory throws, a
        // missing file gives false, and only the "dependencies" object is checked.
        if(!packageJsonFile.isDirectory()) {
            throw new AnalysisException("Could not open package.json file: " + packageJsonFile.toString());
        }
        File principalPackageJson = new File(packageJsonFile, "package.json");
        if (principalPackageJson.isFile())
        {
            String packageJson = FileUtils.readFileToString(principalPackageJson);
            JSONObject principalJson = new JSONObject(packageJson);
            if (principalJson.has("dependencies"))
                return principalJson.getJSONObject("dependencies").has(dep);
        }
        return false;
    }

    @SneakyThrows
    public static File getMainFile(File nestedDir, boolean isRegularModule) {

        File moduleDir = nestedDir;
        // Climbs until the parent is node_modules or a name starting with "@", or the path no
        // longer contains node_modules, e.g. /app/node_modules/@s/pkg/lib stops at
        // /app/node_modules/@s/pkg.
        while (moduleDir.getParentFile() != null && !moduleDir.getParentFile().getName().equals("node_modules") &&
                !moduleDir.getParentFile().getName().startsWith("@") &&
                moduleDir.getPath().contains("node_modules")) {
            moduleDir = moduleDir.getParentFile();
        }

        File jsModuleFile = null;
        String mainField = "main";
        String mainFileName = null;
        if (moduleDir.isDirectory()) {
            // get "main" field from "package.json"
            File packageJson = new File(moduleDir, "package.json");
            if (packageJson.isFile()) {
                String json = FileUtils.readFileToString(packageJson);
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has(mainField)) {
                    String mainFile = jsonObject.getString(mainField);
                    jsModuleFile = new File(moduleDir, mainFile);
                    // A "main" of "lib/index" becomes lib/index.js when that exists; otherwise the
                    // original value is kept even if absent, and mainFileName is set whenever
                    // "main" exists.
                    if (!jsModuleFile.exists() || !jsModuleFile.getName().endsWith(".js")) {
                        // try to append '.js'
                        File f = new File(jsModuleFile.getCanonicalPath() + ".js");
                        if (f.exists()) {
                            jsModuleFile = f;
                        }
                    }
                    mainFileName = jsModuleFile.getCanonicalPath();
                }
            }

            // case 1: javascript file was not found yet
            if (mainFileName == null) {
                // try 'index.js' or <module name>.js
                jsModuleFile = new File(moduleDir.getCanonicalPath() + File.separator + "index.js");
                // Without "main", index.js is tried first, then a .js file named after the module
                // directory.
                if (!jsModuleFile.exists()) {
                    jsModuleFile = new File(moduleDir.getCanonicalPath() + File.separator + moduleDir.getName() + ".js");
                    if (!jsModuleFile.exists()) {
                        jsModuleFile = null;
                    }
                }
            }
            // case 2: the "main" field was found
            else {
                jsModuleFile = new File(mainFileName);
                // A "main" that names a directory resolves to the index.js inside it, or to
                // nothing.
                if (jsModuleFile.isDirectory()) {
                    // if it points to a directory, search for "index.js" file inside the directory
                    jsModuleFile = new File(jsModuleFile.getCanonicalPath() + File.separator + "index.js");
                    if (!jsModuleFile.exists())
                        jsModuleFile = null;
                }
            }
        }

        // file was not found
        if (jsModuleFile == null || !jsModuleFile.exists()) {
            String errDescription = " The module in path " + moduleDir.getCanonicalPath() + " does not point to a valid entry file.";
            String errMessage = String.format(" The module %s does not point to a valid entry file (%s).", moduleDir.getName(), moduleDir.getCanonicalPath());
            // Regular modules log EUA250 and throw; other modules log EUA255 and get back whatever
            // was resolved, which may be null or a file that does not exist.
            if (isRegularModule) {
                ViaLogger.getInstance().error(MessageCode.EUA250, errMessage, errDescription);
                throw new AnalysisException("Failed to get main file of module " + moduleDir.getName());
            } else {
                ViaLogger.getInstance().error(MessageCode.EUA255, errMessage, errDescription);
            }
        }

        return jsModuleFile;
    }

    public static Optional<PackageIdentifier> getPackageIdentifier(String location)
    {
        try
        {
            File dir = new File(location);
            // A file location is read from its parent directory; a location with no parent gives a
            // null dir, whose NullPointerException is rethrown below.
            if (!dir.isDirectory())
                dir = dir.getParentFile();

            String name = NodePackageUtils.readPackageJsonField(dir, "name");
            String version = NodePackageUtils.readPackageJsonField(dir, "version");
            // Both name and version must be present; otherwise the result is empty.
            if (name != null && version != null)
                return Optional.of(new PackageIdentifier(name, version));
        }
        catch (Exception e)
        {
            // readPackageJsonField passes I/O errors on undeclared; only those are handled here
            if (!(e instanceof IOException))
                throw e;
            logger.log(MessageCode.EUA110 + ": failed to read package identifier in " + location);
        }
        return Optional.empty();
    }
}

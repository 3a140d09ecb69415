package lorlerix.analysis.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

public class Utils {

    /**
     * Every dependency of the trees, children included, grouped by sha1; a null sha1 is a key too.
     */
    public Map<String, List<DependencyInfo>> groupBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, List<DependencyInfo>> groups = new HashMap<>();
        addAll(dependencies, groups);
        return groups;
    }

    private static void addAll(Collection<DependencyInfo> dependencies, Map<String, List<DependencyInfo>> groups) {
        dependencies.forEach(dependency -> {
            groups.computeIfAbsent(dependency.getSha1(), sha1 -> new ArrayList<>()).add(dependency);
            addAll(dependency.getChildren(), groups);
        });
    }
}

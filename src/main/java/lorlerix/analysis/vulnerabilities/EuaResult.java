package lorlerix.analysis.vulnerabilities;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

import lorlerix.analysis.utils.MessageCode;

/**
 * What a run reports: its error messages by code.
 */
@Getter
@AllArgsConstructor
public class EuaResult {
    private final Map<MessageCode, Set<String>> errors;
}

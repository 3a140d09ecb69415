package unnamed;

import java.util.HashSet;

/**
 * The vulnerabilities whose elements are taken as they are, without looking for them in the library's files.
 */
public class Whitelist extends HashSet<String> {
}

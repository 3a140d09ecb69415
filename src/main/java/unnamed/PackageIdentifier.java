package unnamed;

import lombok.Value;

/**
 * A node package's name and version.
 */
@Value
public class PackageIdentifier {
    String name;
    String version;
}

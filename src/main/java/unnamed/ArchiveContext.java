package unnamed;

import lombok.AllArgsConstructor;

/**
 * The classes of an archive, and whether constants are kept as handle constants.
 */
@AllArgsConstructor
public class ArchiveContext {
    public final TypeIndex classIndex;
    public final boolean useHandles;
}

/*
 * Tests how OSDistributionUtils reads a distribution from release files under a temporary root
 * folder. An Alpine os-release yields its id, type, version and branch. A distribution without an
 * OSType gives no result from os-release or lsb-release, so the lookup returns null until a
 * redhat-release file supplies an RPM distribution with its own id and version.
 */
package org.lorlerix.utils.os.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSDistributionUtilsTest {

    private static void write(Path root, String file, String text) throws IOException {
        Path path = root.resolve(file);
        // Creates the missing parent folders, so nested paths such as usr/lib/os-release can be
        // written into an empty root.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void detectsAlpineFromOsRelease(@TempDir Path root) throws IOException {
        write(root, "usr/lib/os-release", "ID=alpine\nVERSION_ID=3.18.4\nPRETTY_NAME=\"Alpine Linux v3.18\"\n");
        OSDistribution distribution = OSDistributionUtils.getOSDistribution(root.toString());
        assertEquals("alpine", distribution.getId());
        assertEquals(OSType.ALPINE, distribution.getType());
        assertEquals("3.18.4", distribution.getVersionId());
        // The branch is expected as v3.18, although VERSION_ID is the longer 3.18.4.
        assertEquals("v3.18", distribution.getBranch());
    }

    @Test
    void invalidDistributionAsksTheNextParser(@TempDir Path root) throws IOException {
        // ubuntu has no OSType, so os-release and lsb-release give no valid distribution
        write(root, "etc/os-release", "ID=ubuntu\nVERSION_ID=22.04\n");
        write(root, "etc/lsb-release", "DISTRIB_ID=Ubuntu\n");
        // Null, because neither file yields a valid distribution and no other release file exists
        // yet.
        assertNull(OSDistributionUtils.getOSDistribution(root.toString()));

        // Written into the same root, so the second lookup sees it next to the two rejected files.
        write(root, "etc/redhat-release", "Red Hat Enterprise Linux Server release 8.4 (Ootpa)\n");
        OSDistribution distribution = OSDistributionUtils.getOSDistribution(root.toString());
        assertEquals("rhel", distribution.getId());
        assertEquals(OSType.RPM, distribution.getType());
        assertEquals("8.4", distribution.getVersionId());
    }
}

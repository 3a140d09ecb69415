// Stand-in for the host agent's HashCalculator (outside code): computes a file's real SHA-1.
package org.lorlerix.agent.hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

public class HashCalculator {

    /**
     * @return the file's SHA-1 as lowercase hex
     */
    public String calculateSHA1(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha1Hex(in);
        }
    }
}

package org.lorlerix.analysis.ar.nodes;

import java.io.File;

import lombok.Getter;

/**
 * The root of a tree: an analysed file, named after the last part of its path.
 */
@Getter
public class ARFile extends ARType {
    private final String filepath;

    public ARFile(String filepath) {
        super(new File(filepath).getName(), null);
        this.filepath = filepath;
    }

    @Override
    public ARFile getARFile() {
        return this;
    }
}

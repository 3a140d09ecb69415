package org.lorlerix.analysis.c.symbols;

import java.io.File;
import java.io.IOException;

/**
 * Parses a C file into a unit whose children are the file's top-level units.
 */
public interface CCodeParser {

    CCodeUnit parse(File file) throws IOException;
}

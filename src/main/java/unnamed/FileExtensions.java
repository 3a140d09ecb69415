/*
 * File-name suffixes; value holds each constant's literal text, including a bare underscore with
 * no dot.
 */
package unnamed;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FileExtensions {
    DLL_EXTENSION(".dll"), EXE_EXTENSION(".exe"), SO_EXTENSION(".so"), DYLIB_EXTENSION(".dylib"), UNDERSCORE_EXTENSION("_");

    public final String value;
}

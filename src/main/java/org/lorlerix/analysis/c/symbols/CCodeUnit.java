package org.lorlerix.analysis.c.symbols;

import java.io.File;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A parsed C file or one of its top-level functions and globals, with the symbols it uses.
 * Units are equal when they define the same symbol in the same file.
 */
@AllArgsConstructor
@EqualsAndHashCode(of = {"file", "symbol"})
public class CCodeUnit {
    private final File file;
    @Getter
    private final Symbol symbol;
    @Getter
    private final Set<Symbol> usedSymbols;
    @Getter
    private final Set<CCodeUnit> children;

    public String getFullyQualifiedName() {
        return symbol.getName();
    }
}

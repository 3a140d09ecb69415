package org.lorlerix.analysis.c.symbols;

import lombok.Value;

/**
 * A C symbol, by name.
 */
@Value
public class Symbol {
    String name;
}

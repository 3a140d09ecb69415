/*
 * setCodeParser must come before any file is added. build adds every unit as a vertex before
 * adding any edge, because getVertices finds only units that are already added.
 */
package org.lorlerix.analysis.c.symbols;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the usage graph of the top-level units of the added files.
 */
public class CSymbolsUsageGraphBuilder {

    private CCodeParser codeParser;
    private final List<CCodeUnit> units = new ArrayList<>();

    public CSymbolsUsageGraphBuilder setCodeParser(CCodeParser codeParser) {
        this.codeParser = codeParser;
        return this;
    }

    public void addPreprocessedCFile(File file) throws IOException {
        // The file's own unit is dropped; only its top-level children become vertices.
        units.addAll(codeParser.parse(file).getChildren());
    }

    public CSymbolsUsageGraph build() {
        CSymbolsUsageGraph graph = new CSymbolsUsageGraph();
        units.forEach(graph::addVertex);
        for (CCodeUnit user : units) {
            for (Symbol symbol : user.getUsedSymbols()) {
                // A symbol defined in several units gives an edge to each of them, and a symbol
                // that no unit defines adds none.
                graph.getVertices(symbol).forEach(used -> graph.addEdge(user, used));
            }
        }
        return graph;
    }
}

package org.lorlerix.analysis.c.symbols;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * The units of C files, with an edge from each unit to every unit that defines a symbol it uses.
 */
public class CSymbolsUsageGraph extends DefaultDirectedGraph<CCodeUnit, DefaultEdge> {

    private final Map<Symbol, Set<CCodeUnit>> unitsBySymbol = new HashMap<>();

    public CSymbolsUsageGraph() {
        super(DefaultEdge.class);
    }

    @Override
    public boolean addVertex(CCodeUnit unit) {
        unitsBySymbol.computeIfAbsent(unit.getSymbol(), symbol -> new LinkedHashSet<>()).add(unit);
        return super.addVertex(unit);
    }

    /**
     * The units that define the symbol.
     */
    public Set<CCodeUnit> getVertices(Symbol symbol) {
        return unitsBySymbol.getOrDefault(symbol, Collections.emptySet());
    }
}

package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * An element of an analysed file's tree: a file holds classes, a class holds methods and nested
 * classes. A new element registers itself with its parent.
 */
@Getter
public abstract class ARType {
    private final String name;
    private final ARType parent;
    private final List<ARType> declarations = new ArrayList<>();

    protected ARType(String name, ARType parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.declarations.add(this);
        }
    }

    /** The enclosing class, or null. */
    public ARClass getARClass() {
        return parent instanceof ARClass ? (ARClass) parent : null;
    }

    public ARFile getARFile() {
        return parent == null ? null : parent.getARFile();
    }

    /** The classes declared directly in this element. */
    public Set<ARType> getDirectSubtypes() {
        return declarations.stream().filter(d -> d instanceof ARClass).collect(Collectors.toSet());
    }
}

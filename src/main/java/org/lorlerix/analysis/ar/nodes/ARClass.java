/*
 * A class node; constructing it adds it to its parent's declarations.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARClass extends ARType {
    public ARClass(String name, ARType parent) {
        super(name, parent);
    }
}

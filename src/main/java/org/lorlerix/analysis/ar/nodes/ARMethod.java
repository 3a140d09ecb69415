/*
 * A method node; getDirectSubtypes skips it, since it is no ARClass.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARMethod extends ARType {
    public ARMethod(String name, ARType parent) {
        super(name, parent);
    }
}

// Stand-in for the host agent's InvocationType (outside code): where a step of a trace lies.
package org.lorlerix.agent.via.api;

public enum InvocationType {
    APPLICATION, EXTENSION
}

package unnamed;

import java.util.Iterator;

/**
 * Builds the method graphs of call-graph nodes whose bodies are made, not read.
 */
public abstract class NodeBuilder {
    public abstract MethodGraph getOrCreateNode(Context node);

    public abstract MethodGraphView getGraphView(Context node);

    public abstract boolean isMethodHandleCall(Context node);

    public abstract Iterator<Edge> getIncomingEdges(Context node);

    public abstract Iterator<CallSite> getOutgoingEdges(Context node);

    public abstract boolean shouldSkip(Context context, ClassInfo classInfo);

    public abstract GraphWrapper createWrapper(Context context);
}

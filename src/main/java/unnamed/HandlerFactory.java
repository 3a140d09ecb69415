package unnamed;

/**
 * Chooses the handler of a call and tells which arguments the choice reads.
 */
public interface HandlerFactory {

    /**
     * The handler for calling method at the site with these argument values, or null for none.
     */
    Handler interpret(Context context, CallSite callSite, MethodInfo method, ValueNode[] arguments);

    /**
     * The positions of the arguments that interpret reads at the site.
     */
    AbstractValue getResultValue(Context context, CallSite callSite);
}

/*
 * Gives no handler for any call, always returning null from interpret and the shared
 * EmptyResult.INSTANCE as result value.
 */
package unnamed;

/**
 * default handler factory without any known handlers
 */
public final class DefaultHandlerFactory implements HandlerFactory {
	@Override
	public Handler interpret(Context ctx, CallSite callSite, MethodInfo calledMethod, ValueNode[] stack) {
		return null;
	}

	@Override
	public AbstractValue getResultValue(Context ctx, CallSite callSite) {
		return EmptyResult.INSTANCE;
	}
}

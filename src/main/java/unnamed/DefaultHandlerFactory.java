package unnamed;

/**
 * default handler factory without any known handlers
 */
public final class DefaultHandlerFactory implements HandlerFactory {
	@Override
	public Handler createHandler(Context ctx, CallSite callSite, MethodInfo calledMethod, NodeRef2[] stack) {
		// Null means no handler for any call site.
		return null;
	}

	@Override
	public AbstractValue createResult(Context ctx, CallSite callSite) {
		// Every call yields the shared empty result.
		return EmptyResult.INSTANCE;
	}
}

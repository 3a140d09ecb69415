package unnamed;

/**
 * A call: it uses the values it passes, defines its result and names its exception value.
 */
public class InvokeInstruction extends Instruction<CallSite> {
    public final int exception;

    InvokeInstruction(int index, int result, int[] params, int exception, CallSite site) {
        super(Kind.INVOKE, index, result, params, site);
        this.exception = exception;
    }
}

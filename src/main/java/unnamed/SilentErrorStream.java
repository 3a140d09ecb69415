package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A stream that drops all that is written to it.
 */
public class SilentErrorStream extends PrintStream {

    public SilentErrorStream() {
        super(OutputStream.nullOutputStream());
    }
}

package lorlerix.analysis.utils;

/**
 * Codes of the messages that an analysis reports. Internal codes are logged, never reported.
 */
public enum MessageCode {
    EUA010, EUA020, EUA025, EUA110(true), EUA150(true), EUA170, EUA190, EUA250, EUA255, EUA280;

    private final boolean euaInternal;

    MessageCode() {
        this(false);
    }

    MessageCode(boolean euaInternal) {
        this.euaInternal = euaInternal;
    }

    public boolean isEuaInternal() {
        return euaInternal;
    }
}

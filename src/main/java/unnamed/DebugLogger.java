/*
 * Each progress event becomes a "Progress: ..." line in the analysis log, but only when enabled.
 */
package unnamed;

import lombok.RequiredArgsConstructor;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Logs the progress of a run when debugging.
 */
@RequiredArgsConstructor
public class DebugLogger implements ProgressTracker {
    private final boolean enabled;

    @Override
    public void start() {
        log("started");
    }

    @Override
    public void update(float progress) {
        // Rounds to the nearest whole percent, so 42.5 gives 43.
        log(Math.round(progress) + "%");
    }

    @Override
    public void finish() {
        log("finished");
    }

    private void log(String progress) {
        // When disabled, the start, update and finish calls log nothing.
        if (enabled) {
            ViaLogger.getInstance().log("Progress: " + progress);
        }
    }
}

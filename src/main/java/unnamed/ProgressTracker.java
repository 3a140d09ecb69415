package unnamed;

/**
 * Follows the progress of an analysis run, in percent.
 */
public interface ProgressTracker {

    void start();

    void update(float progress);

    void finish();
}

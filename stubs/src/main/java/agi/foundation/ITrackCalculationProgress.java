// Stand-in for the absent core library's type agi.foundation.ITrackCalculationProgress: only the members this library calls.
package agi.foundation;

/**
 * Receives the progress of a long calculation and may ask it to stop.
 */
public interface ITrackCalculationProgress {
    /** Returns true when the calculation should stop as soon as it can. */
    boolean getCancellationPending();

    /**
     * Reports progress.
     *
     * @param percentComplete Percent of the work done, from 0 to 100.
     * @param state Extra information about the progress; may be null.
     */
    void reportProgress(int percentComplete, Object state);
}

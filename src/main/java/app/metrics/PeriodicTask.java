/*
 * Runnable posted by schedulePosting. Each run performs a batch flush of its recorder while
 * holding the recorder's monitor, and that flush posts the next run.
 */
package app.metrics;

public final class PeriodicTask implements Runnable {

    public final BaseMetricRecorder parent;
    public final int kind;

    public PeriodicTask(BaseMetricRecorder baseMetricRecorder, int i) {
        this.kind = i;
        this.parent = baseMetricRecorder;
    }

    @Override
    public final void run() {
        int i = this.kind;
        BaseMetricRecorder baseMetricRecorder = this.parent;
        // The kind value makes no difference: both cases call postPending(false).
        switch (i) {
            case 0:
                synchronized (baseMetricRecorder) {
                    baseMetricRecorder.postPending(false);
                }
                return;
            default:
                synchronized (baseMetricRecorder) {
                    baseMetricRecorder.postPending(false);
                }
                return;
        }
    }
}

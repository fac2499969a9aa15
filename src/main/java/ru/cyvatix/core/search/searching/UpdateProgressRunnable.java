/*
 * Simulates search progress on a timer. It posts totalSteps*90 evenly spaced values rising toward
 * PROGRESS_MAX_VALUE to the handler thread, one every 11 ms, and stops early when cancelled or
 * interrupted.
 */
package ru.cyvatix.core.search.searching;

import android.os.Handler;

public class UpdateProgressRunnable implements Runnable {

    public static final int PROGRESS_MAX_VALUE = 1000;

    private OnTicketsSearchListener listener;
    private Handler handler;
    private int totalSteps = 0;
    /**
     * Volatile so a cancel set on another thread is seen by the sleeping loop.
     */
    private volatile boolean canceled = false;

    public UpdateProgressRunnable(int totalSteps, OnTicketsSearchListener listener, Handler handler) {
        this.totalSteps = totalSteps;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // With totalSteps 2 the loop runs 180 times and posts 5, 11, ... up to about 1000;
            // when totalSteps is 0 or less, nothing is posted and nothing is divided.
            for (int i = 0; i < totalSteps * 90 && !canceled; i++) {
                Thread.sleep(11);
                int progress = (int) ((double) PROGRESS_MAX_VALUE / totalSteps / 90 * (i + 1));
                handler.post(new OnUpdateRunnable(progress));
            }
        } catch (InterruptedException ignored) {
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Ends the loop at its next check and drops the listener so updates already queued are
     * ignored.
     */
    public void cancelSearch() {
        canceled = true;
        listener = null;
    }

    public class OnUpdateRunnable implements Runnable {

        private int progress;

        public OnUpdateRunnable(int progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            // The listener is checked when the update runs, so ticks queued before a cancel are
            // dropped.
            if (listener != null) {

                listener.onProgressUpdate(progress);

            }
        }
    }
}

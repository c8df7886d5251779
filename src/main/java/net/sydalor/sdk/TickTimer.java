/*
 * Runs an Android CountDownTimer over the time still left and stores the remaining milliseconds on
 * each tick, so a later start resumes from that value. When the countdown ends, remainingMs drops
 * to zero and the subclass's onFinish runs.
 */
package net.sydalor.sdk;

import android.os.CountDownTimer;

/**
 * A countdown that can be paused (by cancelling its {@link #countDownTimer}) and resumed with the time left.
 */
abstract class TickTimer {

    CountDownTimer countDownTimer;
    boolean paused;
    private long remainingMs;
    private final long intervalMs;

    TickTimer(final long millisInFuture, final long countDownInterval) {
        remainingMs = millisInFuture;
        intervalMs = countDownInterval;
    }

    void start() {
        // A timer that exists and is not paused is left running, so repeated start calls don't
        // stack countdowns.
        if (countDownTimer != null && !paused) {
            return;
        }
        paused = false;
        countDownTimer = new CountDownTimer(remainingMs, intervalMs) {
            @Override
            public void onTick(final long millisUntilFinished) {
                remainingMs = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                remainingMs = 0;
                TickTimer.this.onFinish();
            }
        }.start();
    }

    public abstract void onFinish();
}

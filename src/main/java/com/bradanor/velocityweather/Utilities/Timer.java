/*
 * Repeats a listener call on the main thread, one period apart, between start and pause or stop;
 * the first call comes one period after start.
 */
package com.bradanor.velocityweather.Utilities;

import android.os.Handler;
import android.os.Looper;

/** Calls its listener every period on the main thread while started. */
public class Timer {

    public interface TimerListener {
        void onTimerTick();
    }

    private final long period;
    private final TimerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onTimerTick();
            // Checked after the listener runs, so pausing from inside onTimerTick stops further
            // ticks.
            if (running) {
                handler.postDelayed(this, period);
            }
        }
    };

    public Timer(final long period, final TimerListener listener) {
        this.period = period;
        this.listener = listener;
    }

    public void start() {
        // Ignored while running, so repeated starts never queue a second tick chain.
        if (!running) {
            running = true;
            handler.postDelayed(tick, period);
        }
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void stop() {
        pause();
    }
}

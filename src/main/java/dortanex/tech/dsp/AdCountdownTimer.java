package dortanex.tech.dsp;

import android.os.CountDownTimer;

/**
 * A countdown that can be paused and resumed: pause keeps the time left, resume counts down
 * the rest. Ticks and the finish arrive on the thread that started it (its looper).
 */
public abstract class AdCountdownTimer {
    private final int countDownInterval;
    private long millisLeft;
    private CountDownTimer timer;
    private boolean finished;

    public AdCountdownTimer(long millisInFuture, int countDownInterval) {
        this.millisLeft = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onCountdownFinished();

    public void start() {
        // Does nothing after finishing or while running, so start and resume never run two timers
        // at once.
        if (finished || timer != null) return;
        // Time left is only updated on ticks. With a 1000 ms interval, a resume can repeat up to
        // 1000 ms.
        timer = new CountDownTimer(millisLeft, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisLeft = millisUntilFinished;
                AdCountdownTimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                millisLeft = 0;
                // Set before the callback, so calling start from inside onCountdownFinished does
                // nothing.
                finished = true;
                timer = null;
                onCountdownFinished();
            }
        }.start();
    }

    public void pause() {
        if (timer == null) return;
        timer.cancel();
        timer = null;
    }

    public void resume() {
        start();
    }

    public void cancel() {
        pause();
        // After cancel, start and resume do nothing and onCountdownFinished is never called.
        finished = true;
    }
}

package dortanex.tech.dsp;

import android.util.Log;

/**
 * One step of the ad load chain. Callers report a result through onResult or onSuccess, and
 * each step overrides one of the two: the one it does not override hands the result on to the
 * other. The guard stops the hand-on when a step overrides neither.
 */
public abstract class AdCallback {
    /**
     * True only while one method is handing a result to the other. It is kept per instance.
     */
    private boolean forwarding;

    public void onResult(Object result) {
        // Reached when onSuccess called back here. The result is then dropped, not passed on
        // again.
        if (forwarding) return;
        forwarding = true;
        try {
            onSuccess(result);
        } finally {
            forwarding = false;
        }
    }

    public void onSuccess(Object result) {
        if (forwarding) return;
        forwarding = true;
        try {
            onResult(result);
        } finally {
            forwarding = false;
        }
    }

    /**
     * Only logs, and never reaches onResult or onSuccess. A null message is logged as "null".
     */
    public void onFailure(Throwable throwable) {
        Log.e("dortanex-dsp", "Ad request failed: " + throwable.getMessage());
    }
}

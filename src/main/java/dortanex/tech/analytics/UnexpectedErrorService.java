package dortanex.tech.analytics;

import android.app.Activity;
import android.util.Log;

/**
 * Process-wide record of the publisher and cabinet that unexpected errors are reported under.
 * No error endpoint is configured, so it keeps them and logs each initialization.
 */
public final class UnexpectedErrorService {
    private static final String TAG = "dortanex-errors";
    private static UnexpectedErrorService instance;
    private String publisherID;
    private String cabinetName;
    private String packageName;

    public static UnexpectedErrorService getInstance() {
        if (instance == null) {
            instance = new UnexpectedErrorService();
        }
        return instance;
    }

    /**
     * A later call replaces the publisher and cabinet recorded before.
     */
    public void initialize(String publisherID, String cabinetName) {
        this.publisherID = publisherID;
        this.cabinetName = cabinetName;
        Log.i(TAG, "Error reporting for publisher " + publisherID + " cabinet " + cabinetName);
    }

    /**
     * Also records the package name. The two-argument form leaves any earlier package name as it
     * was.
     */
    public void initialize(Activity activity, String publisherID, String cabinetName) {
        this.packageName = activity.getPackageName();
        initialize(publisherID, cabinetName);
    }
}

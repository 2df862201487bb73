/*
 * Holds the four waterfall fields set through the setters and writes one info log line per
 * makeEvent call. A field whose setter has not run yet shows as null in that line.
 */
package dortanex.tech.analytics;

import android.content.Context;
import android.util.Log;

import dortanex.tech.AnalyticPayload;

/**
 * Mediation events of one waterfall load. No analytics endpoint is configured, so each event is
 * written to the log with the waterfall's publisher, cabinet, placement and format.
 */
public class EventsService {
    private static final String TAG = "dortanex-events";
    private final Context context;
    private String publisherID;
    private String placementName;
    private String cabinetName;
    private String adFormat;

    /**
     * Without a context, makeEvent leaves the package part out of the line.
     */
    public EventsService() {
        this(null);
    }

    public EventsService(Context context) {
        this.context = context;
    }

    public void setPublisherID(String publisherID) {
        this.publisherID = publisherID;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setCabinetName(String cabinetName) {
        this.cabinetName = cabinetName;
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }

    /**
     * Reads requestID and drumRequestID straight from payload, so a payload is required. A null or
     * empty errorMsg adds no error part, while a null adapterName prints as adapter=null.
     */
    public void makeEvent(String eventName, AnalyticPayload payload, String errorMsg, String adapterName) {
        Log.i(TAG, eventName
                + " publisher=" + publisherID
                + " cabinet=" + cabinetName
                + " placement=" + placementName
                + " format=" + adFormat
                + " adapter=" + adapterName
                + " requestID=" + payload.requestID
                + " drumRequestID=" + payload.drumRequestID
                + (errorMsg == null || errorMsg.isEmpty() ? "" : " error=" + errorMsg)
                + (context == null ? "" : " package=" + context.getPackageName()));
    }
}

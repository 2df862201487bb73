package dortanex.tech.dsp;

import dortanex.tech.AnalyticPayload;

/**
 * IDs an analytics event is reported under: the ad's request ID and the request ID of the drum
 * (the multi-creative session) it belongs to.
 */
public final class ReporterPayload extends AnalyticPayload {
    /**
     * An ad that belongs to no drum gets an empty drum request ID, not null.
     */
    public ReporterPayload(String requestID) {
        this(requestID, "");
    }

    public ReporterPayload(String requestID, String drumRequestID) {
        super(requestID, drumRequestID);
    }
}

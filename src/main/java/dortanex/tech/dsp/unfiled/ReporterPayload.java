package dortanex.tech.dsp.unfiled;

/**
 * IDs an analytics event is reported under: the ad's request ID and the request ID of the drum
 * (the multi-creative session) it belongs to.
 */
public final class ReporterPayload {
    public final String requestID;
    public final String drumRequestID;

    public ReporterPayload(String requestID) {
        this(requestID, "");
    }

    public ReporterPayload(String requestID, String drumRequestID) {
        this.requestID = requestID;
        this.drumRequestID = drumRequestID;
    }
}

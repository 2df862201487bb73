/*
 * Request identifiers attached to analytics events; the no-arg form fills both with empty strings,
 * not null.
 */
package dortanex.tech;

public class AnalyticPayload {
    public final String requestID;
    public final String drumRequestID;

    public AnalyticPayload() {
        this("", "");
    }

    public AnalyticPayload(String requestID, String drumRequestID) {
        this.requestID = requestID;
        this.drumRequestID = drumRequestID;
    }
}

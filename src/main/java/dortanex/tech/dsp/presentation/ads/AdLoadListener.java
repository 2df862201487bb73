package dortanex.tech.dsp.presentation.ads;

import dortanex.tech.dsp.RequestInfo;

/** Callbacks for the start of an ad load and for request metadata. */
public interface AdLoadListener {

    /**
     * Called when loading starts; {@code unitId} identifies the unit.
     */
    void onLoadStart(String unitId);

    /**
     * Called with metadata about the ad request.
     */
    void onRequestInfo(RequestInfo requestInfo);
}

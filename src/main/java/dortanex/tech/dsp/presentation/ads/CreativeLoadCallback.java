/*
 * Tracks one creative slot of a multi-creative load inside an AdLoadListenerImpl session. Each
 * result is stored in the session's creatives map under this slot's index and reported to the ad's
 * tracking hooks. The map size is then compared with the response's creative count to decide
 * whether the whole ad is loaded.
 */
package dortanex.tech.dsp.presentation.ads;

import android.util.Log;

import dortanex.tech.dsp.ReporterPayload;
import dortanex.tech.dsp.RequestInfo;

public final class CreativeLoadCallback implements CreativeLoadListener {
    final AdLoadListenerImpl session;
    final WebViewAdRenderer creative;
    final int index;
    final String fallbackId;

    public CreativeLoadCallback(AdLoadListenerImpl session, WebViewAdRenderer creative, int index, String fallbackId) {
        this.session = session;
        this.creative = creative;
        this.index = index;
        this.fallbackId = fallbackId;
    }

    @Override
    public void onError(String unitId, Throwable error) {
        // A failed slot is recorded as a null entry under its index, and completion is then
        // checked the same way as on success.
        session.ad.creatives.put(index, null);
        session.ad.onTrackAdLoadFailed(new ReporterPayload(unitId, creative.adResponse.getRequestId()), error);

        Log.i("dortanex-dsp", "Drum | Loaded failed at index " + (index + 1) + ". " + index + "/" + (creative.adResponse.getCreativeCount() + 1) + " (SECONDARY)");

        if (session.ad.creatives.size() > creative.adResponse.getCreativeCount()) {
            session.ad.onAdLoaded();
        }
    }

    @Override
    public void onCreativeLoaded(WebViewAdRenderer creative) {
        session.ad.creatives.put(index, creative);
        // Uses the loaded renderer's own id when present, else the fallbackId given at
        // construction.
        session.ad.onTrackAdLoaded(
            new ReporterPayload(
                creative.adResponse.getId() == null ? fallbackId : creative.adResponse.getId(),
                this.creative.adResponse.getRequestId()
            )
        );

        Log.i("dortanex-dsp", "Drum | Loaded success " + (index + 1) + "/" + (this.creative.adResponse.getCreativeCount() + 1) + " (SECONDARY)");

        // With getCreativeCount() of 2, onAdLoaded is called once the map holds three entries;
        // reusing an index replaces its entry rather than adding one.
        if (session.ad.creatives.size() > this.creative.adResponse.getCreativeCount()) {
            session.ad.onAdLoaded();
        }
    }

    @Override
    public void onLoadStart(String unitId) {
        session.ad.onTrackLoadStart(new ReporterPayload(creative.adResponse.getId(), creative.adResponse.getRequestId()));
    }

    @Override
    public void onRequestInfo(RequestInfo requestInfo) {

    }
}

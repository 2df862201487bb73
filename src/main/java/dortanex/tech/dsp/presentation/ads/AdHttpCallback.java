package dortanex.tech.dsp.presentation.ads;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import dortanex.tech.dsp.AdCallback;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.domain.usecases.ResponseParseUseCase;

/**
 * Http call callback implementation.
 */
public final class AdHttpCallback implements Callback {
    final BaseAd viewController;
    final AdCallback listener;

    public AdHttpCallback(BaseAd viewController, AdCallback listener) {
        this.viewController = viewController;
        this.listener = listener;
    }

    /**
     * Url fetching failure.
     *
     * @param e exception which caused the failure.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        // Only failures where no response was received arrive here.
        listener.onFailure(e);
    }

    /**
     * Called when the response from the server is received.
     *
     * @param call     {@link Call}
     * @param response {@link Response}
     */
    @Override
    public void onResponse(Call call, Response response) {
        // Every HTTP response reaches onSuccess, including error status codes; interpreting the
        // status is left to the parser.
        AdResponse adResponse = new ResponseParseUseCase().parse(response, new Providers.RequestDataProvider());
        listener.onSuccess(adResponse);
    }
}

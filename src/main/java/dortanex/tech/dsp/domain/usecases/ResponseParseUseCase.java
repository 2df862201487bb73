package dortanex.tech.dsp.domain.usecases;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.presentation.ads.Providers;
import okhttp3.Response;

/**
 * Reads an ad answer into an AdResponse. An answer that is not a readable ad becomes a response
 * holding only an error: an error status or unreadable body gives "Error receiving a response.",
 * with "The request timed out." added for a 408 or 504 status.
 */
public final class ResponseParseUseCase {
    public AdResponse parse(Response response, Providers.RequestDataProvider provider) {
        // try-with-resources closes the response on every path, including the early error returns.
        try (Response r = response) {
            String body = provider.readBody(r);
            if (!r.isSuccessful()) {
                // A body that does not start with { is treated as empty, so a plain-text error
                // page falls through to the generic message.
                JSONObject answer = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
                // An error object sent by the server is kept as it is and takes precedence over
                // the status-based message.
                if (answer.optJSONObject("error") != null) return new AdResponse(answer);
                boolean timeout = r.code() == 408 || r.code() == 504;
                // Any other status ends with its code, so a 500 gives "Error receiving a response.
                // HTTP 500".
                return error("Error receiving a response." + (timeout ? " The request timed out." : " HTTP " + r.code()));
            }
            // A success body that is not JSON throws JSONException and becomes an error response
            // below.
            return new AdResponse(new JSONObject(body));
        } catch (IOException | JSONException e) {
            return error("Error receiving a response. " + e.getMessage());
        }
    }

    private static AdResponse error(String message) {
        try {
            return new AdResponse(new JSONObject().put("error", new JSONObject().put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

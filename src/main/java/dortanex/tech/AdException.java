package dortanex.tech;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Error reported through the mediation layer. Codes: 1 internal, 2 network or server, 3 timeout,
 * 4 no fill, 6 and 7 invalid configuration, 8 bad request, 10 not initialized. The external info
 * carries the IDs the server handed back with a failed load.
 */
public class AdException extends Exception {
    private final int code;
    private final HashMap<String, Object> externalInfo;
    /**
     * Stays null until setCaused is called. toJSONString then leaves the key out.
     */
    private String caused;

    public AdException(int code) {
        this(code, null, new HashMap<>());
    }

    public AdException(int code, String message) {
        this(code, message, new HashMap<>());
    }

    public AdException(int code, HashMap<String, Object> externalInfo) {
        this(code, null, externalInfo);
    }

    public AdException(int code, String message, HashMap<String, Object> externalInfo) {
        super(message);
        this.code = code;
        // The map is kept by reference, not copied. The constructors without a map pass a fresh
        // empty one.
        this.externalInfo = externalInfo;
    }

    public int getCode() {
        return code;
    }

    public HashMap<String, Object> getExternalInfo() {
        return externalInfo;
    }

    /**
     * Names the part that reported the error.
     */
    public void setCaused(String caused) {
        this.caused = caused;
    }

    /**
     * JSONObject.put removes a key whose value is null. For example, code 4 with no message and no
     * cause gives {"code":4}.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", getMessage());
            json.put("caused", caused);
        } catch (JSONException e) {
            // Fallback holding only the code, for when JSONObject rejects a value.
            return "{\"code\":" + code + "}";
        }
        return json.toString();
    }
}

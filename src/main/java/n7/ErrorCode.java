package n7;

import org.json.JSONObject;

/**
 * The outcome of a database check as the download service reports it: a code and a message.
 */
public class ErrorCode {
    public final int code;
    public final String message;

    public ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Reads {"code":int,"message":String}; any other text becomes code -1 with that text. Null
     * (no reply) gives null.
     */
    public static ErrorCode fromMessage(String message) {
        if (message == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(message);
            return new ErrorCode(json.getInt("code"), json.optString("message", null));
        } catch (Exception e) {
            return new ErrorCode(-1, message);
        }
    }
}

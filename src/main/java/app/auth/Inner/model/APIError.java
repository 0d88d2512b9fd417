/*
 * Holds an error result as an HTTP code, a status and a message, each settable after construction;
 * both numeric fields start at -1, which getStatusString treats as unset.
 */
package app.auth.Inner.model;

public class APIError {

    private int httpCode = -1;
    private int status = -1;
    private String message = null;

    public APIError() {
        // empty
    }

    public APIError(String message) {
        this.message = message;
    }

    public void setHttpCode(int code) {
        httpCode = code;
    }

    public int httpCode() {
        return httpCode;
    }

    public int status() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public String message() {
        return message;
    }

    /**
     * Returns a suffix naming the status only when one was set: status 42 gives ". Код ошибки 42",
     * while the default -1 gives an empty string, so callers can append the result without
     * checking.
     */
    public String getStatusString() {
        return status != -1 ? ". Код ошибки " + status : "";
    }
}

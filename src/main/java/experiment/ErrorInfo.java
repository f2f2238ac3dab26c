package experiment;

/**
 * An error code and its message; the message is a String.format pattern when
 * ErrorDispatcher.report is given params.
 */
public class ErrorInfo {
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

// Part of the stand-in for the company's backend, which can't be had (see the README).
package standin;

/** Ends a call with a status; the message is the reason phrase and a JSON string body. */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int code;

    ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}

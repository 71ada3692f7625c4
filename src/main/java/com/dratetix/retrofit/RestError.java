package com.dratetix.retrofit;

/**
 * What a failed server call carries: its message, and the HTTP status when the server answered.
 */
public class RestError {

    private final String message;
    private final int status;

    public RestError(String message, int status) {
        this.message = message;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 0 when no answer came, as when the network failed.
     */
    public int getStatus() {
        return status;
    }
}

package ua.tallerex.dio.minipos.net;

/**
 * Outcome of one REST call: either the response body (isSuccess) or an error (isError) whose code
 * is 0 for a message written by the server, the HTTP status (401 = unauthorized) or -1 for a
 * network failure.
 */
public class Result {

    public static class Error {
        private final int code;
        private final String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Object data;
    private final Error error;

    private Result(Object data, Error error) {
        this.data = data;
        this.error = error;
    }

    public static Result success(Object data) {
        return new Result(data, null);
    }

    public static Result error(int code, String message) {
        return new Result(null, new Error(code, message));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Object getData() {
        return data;
    }

    public Error getError() {
        return error;
    }
}

package ua.tallerex.dio.minipos.models;

/**
 * Answer of the bind call: the server allows this pinpad when result is "ok".
 */
public class BindResponse {

    public String result;
    public String user_message;

    public boolean isSuccess() {
        return result != null && result.equalsIgnoreCase("ok");
    }
}

package ua.tallerex.dio.minipos.net.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the merchant's token as the cookie "token" with every request (none when the token is
 * empty).
 */
public class AddCookiesInterceptor implements Interceptor {

    private final String token;

    public AddCookiesInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (token == null || token.isEmpty()) {
            return chain.proceed(chain.request());
        }
        return chain.proceed(chain.request().newBuilder()
                .addHeader("Cookie", "token=" + token)
                .build());
    }
}

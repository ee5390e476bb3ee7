/*
 * Creates the API calls through a Retrofit interface and runs them synchronously, turning each
 * outcome into a Result that carries a message from resources. The base URL is chosen once, in the
 * constructor, so changing the system property later does not affect an existing instance.
 */
package ua.tallerex.dio.minipos.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import ua.tallerex.dio.minipos.R;
import ua.tallerex.dio.minipos.models.BindResponse;
import ua.tallerex.dio.minipos.models.TransactionData;

/**
 * The REST service over Retrofit. The base URL is the one the Retrofit was built with unless the
 * system property {@value #BASE_URL_PROPERTY} names another (e.g. a local test server).
 */
public class MposRestServiceImpl implements MposRestService {

    public static final String BASE_URL_PROPERTY = "minipos.base_url";

    private static final String TAG = "MposRestService";

    private final Context context;
    private final IMposService service;

    public MposRestServiceImpl(Context context, Retrofit retrofit, IMposService service) {
        this.context = context;
        // A missing or empty property keeps the injected service; otherwise a copy of the Retrofit
        // with the new base URL creates a fresh implementation. Retrofit's baseUrl throws unless
        // the URL ends in a slash.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        this.service = TextUtils.isEmpty(baseUrl) ? service
                : retrofit.newBuilder().baseUrl(baseUrl).build().create(IMposService.class);
    }

    @Override
    public Call<BindResponse> bind(String sn) {
        return service.bind(sn);
    }

    @Override
    public Call<TransactionData> transaction(String sn, String emvData, String track2, String posEntryMode,
                                             String amountEncrypted, String purpose, String pinblock, String dukptKsn) {
        return service.transaction(sn, emvData, track2, posEntryMode, amountEncrypted, purpose, pinblock, dukptKsn);
    }

    @Override
    public Call<TransactionData> reverse(String sn, String id) {
        return service.reverse(sn, id);
    }

    /**
     * A 2xx answer with a body is a success. Otherwise: 401 and 403 with their texts, a
     * user_message in the error body as code 0, other statuses as a service error, and no answer
     * at all as a network error (-1).
     */
    @Override
    public Result execute(Call<?> call) {
        try {
            Response<?> response = call.execute();
            // A successful status with no body, for example 204, falls through and ends as error
            // 204 with the generic service text.
            if (response.isSuccessful() && response.body() != null) {
                return Result.success(response.body());
            }
            int code = response.code();
            if (code == 401) {
                return Result.error(401, context.getString(R.string.error_on_server_401));
            }
            if (code == 403) {
                return Result.error(403, context.getString(R.string.error_on_server_403));
            }
            // Example: a 400 whose body is {"user_message":"X"} gives code 0 with "X"; a 500 with
            // an HTML body gives code 500 and the generic text.
            String message = serverMessage(response.errorBody());
            if (!TextUtils.isEmpty(message)) {
                return Result.error(0, message);
            }
            return Result.error(code, context.getString(R.string.error_services));
        } catch (IOException e) {
            Log.d(TAG, "Network error: " + e.getMessage());
            return Result.error(-1, context.getString(R.string.error_network));
        } catch (RuntimeException e) {
            Log.d(TAG, "Unexpected error: " + e.getMessage());
            return Result.error(-2, context.getString(R.string.error_unknown));
        }
    }

    private String serverMessage(ResponseBody body) {
        if (body == null) {
            return null;
        }
        try {
            // string() consumes the error body, so it can be read once; a non-object, a missing
            // user_message or one that getAsString rejects all yield null.
            JsonElement json = JsonParser.parseString(body.string());
            if (json.isJsonObject() && json.getAsJsonObject().has("user_message")) {
                return json.getAsJsonObject().get("user_message").getAsString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Unreadable error body: " + e.getMessage());
        }
        return null;
    }
}

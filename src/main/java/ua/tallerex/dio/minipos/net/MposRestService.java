/*
 * Keeps building a call apart from running it: three methods only create Retrofit calls, and
 * execute() runs any of them and folds the outcome into a Result.
 */
package ua.tallerex.dio.minipos.net;

import retrofit2.Call;

import ua.tallerex.dio.minipos.models.BindResponse;
import ua.tallerex.dio.minipos.models.TransactionData;

public interface MposRestService {

    Call<BindResponse> bind(String sn);

    Call<TransactionData> transaction(String sn, String emvData, String track2, String posEntryMode,
                                      String amountEncrypted, String purpose, String pinblock, String dukptKsn);

    Call<TransactionData> reverse(String sn, String id);

    /**
     * Runs the call on the calling thread (blocking).
     */
    Result execute(Call<?> call);
}

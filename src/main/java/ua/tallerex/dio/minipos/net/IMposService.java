/*
 * Declares the three POST calls of the mini-POS API, each sending form-encoded fields and
 * returning a Retrofit Call that the caller then executes.
 */
package ua.tallerex.dio.minipos.net;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import ua.tallerex.dio.minipos.models.BindResponse;
import ua.tallerex.dio.minipos.models.TransactionData;

/**
 * The mini-POS REST API, relative to the base URL. Form fields with a null value are not sent.
 */
public interface IMposService {

    @FormUrlEncoded
    @POST("bind")
    Call<BindResponse> bind(@Field("sn") String sn);

    /**
     * Eight string fields, each request keyed by sn; the id in the answer is what reverse later
     * sends.
     */
    @FormUrlEncoded
    @POST("transaction")
    Call<TransactionData> transaction(@Field("sn") String sn, @Field("emv_data") String emvData,
                                      @Field("track2") String track2, @Field("pos_entry_mode") String posEntryMode,
                                      @Field("amount_encrypted") String amountEncrypted, @Field("purpose") String purpose,
                                      @Field("pinblock") String pinblock, @Field("dukpt_ksn") String dukptKsn);

    /**
     * id comes from TransactionData.id of an earlier transaction answer.
     */
    @FormUrlEncoded
    @POST("reverse")
    Call<TransactionData> reverse(@Field("sn") String sn, @Field("id") String id);
}

/*
 * Fiscal payment request naming a device and protocol, carrying either InnovateData or a
 * JsonObject payload.
 */
package pro.renbevia.model.requestDataObjects.fiscalPayment;

import pro.renbevia.module.fiscal.innovative.data.InnovateData;
import pro.renbevia.module.fiscal.miniFP.model.JsonObject;

@SuppressWarnings("ALL")
public class FiscalPaymentRequest {
	public String deviceId;
	public String protocol;
	public InnovateData innovateData;
	public JsonObject jsonObjectData;

	/**
	 * The field jsonObjectData is printed under the label "jsonObject". Nested payloads appear
	 * through their own toString.
	 */
	@Override
	public String toString() {
		return "FiscalPaymentRequest{" +
			"deviceId='" + deviceId + '\'' +
			", protocol='" + protocol + '\'' +
			", innovateData=" + innovateData +
			", jsonObject=" + jsonObjectData +
			'}';
	}
}

package ua.tallerex.dio.minipos.pinpad;

/**
 * EMV data of a card transaction that goes to the server with an online authorisation request
 * (the usual ISO 8583 field 55 set).
 */
public class PinpadUtils {

    public static final int[] ONLINE_REQUEST_TAGS = {
            0x4F,   // application identifier
            0x5A,   // PAN
            0x5F24, // application expiration date
            0x5F2A, // transaction currency code
            0x5F34, // PAN sequence number
            0x82,   // application interchange profile
            0x84,   // dedicated file name
            0x95,   // terminal verification results
            0x9A,   // transaction date
            0x9C,   // transaction type
            0x9F02, // amount, authorised
            0x9F03, // amount, other
            0x9F09, // application version number
            0x9F10, // issuer application data
            0x9F1A, // terminal country code
            0x9F1E, // interface device serial number
            0x9F26, // application cryptogram
            0x9F27, // cryptogram information data
            0x9F33, // terminal capabilities
            0x9F34, // cardholder verification method results
            0x9F35, // terminal type
            0x9F36, // application transaction counter
            0x9F37, // unpredictable number
            0x9F41, // transaction sequence counter
    };

    private PinpadUtils() {
    }
}

/*
 * Stand-in for the Atol 10 fiscal driver interface (ru.obvonex.drivers10.fptr): not served by any
 * registry. Only the members the app calls; the parameter ids are the numbers the app passes.
 */
package ru.obvonex.drivers10.fptr;

import java.util.Date;

public interface IFptr {
    int PARAM_RECEIPT_TYPE = 65545;
    int PARAM_DATE_TIME = 65590;
    int PARAM_DOCUMENT_NUMBER = 65598;
    int PARAM_RECEIPT_SUM = 65600;
    int PARAM_FN_DATA_TYPE = 65622;
    int PARAM_FISCAL_SIGN = 65626;
    int PARAM_JSON_DATA = 65645;
    /** Value of PARAM_FN_DATA_TYPE: the last receipt. */
    int FN_DATA_LAST_RECEIPT = 4;

    int setSettings(String settings);
    String getSettings();
    int open();
    int close();
    void destroy();

    int errorCode();
    String errorDescription();

    void setParam(int id, String value);
    void setParam(int id, long value);
    int processJson();
    int fnQueryData();

    long getParamInt(int id);
    double getParamDouble(int id);
    String getParamString(int id);
    Date getParamDateTime(int id);
}

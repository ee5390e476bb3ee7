/*
 * Stand-in for the Atol 9 fiscal printer driver interface (com.obvonex.drivers.fptr): not served by any
 * registry. Only the members the app calls. Every int result is 0 on success and a negative code on
 * failure, which get_ResultCode() then repeats.
 */
package com.obvonex.drivers.fptr;

import android.content.Context;

/**
 * Declares only method signatures, with no behaviour of its own, grouping put_ setters with
 * capitalised commands such as OpenCheck, Registration, Payment and PrintBarcode, plus the result
 * queries get_ResultCode and get_ResultDescription.
 */
public interface IFptr {
    void create(Context context);
    void destroy();

    int put_DeviceSettings(String xml);
    int put_DeviceEnabled(boolean enabled);
    int GetStatus();

    int get_ResultCode();
    String get_ResultDescription();
    String get_BadParamDescription();

    int put_Mode(int mode);
    int SetMode();
    int put_CheckType(int type);
    int OpenCheck();
    int CancelCheck();
    int CloseCheck();
    int put_OperationType(int type);

    int put_FiscalPropertyNumber(int number);
    int put_FiscalPropertyValue(String value);
    int put_FiscalPropertyType(int type);
    int WriteFiscalProperty();

    int put_TaxNumber(int tax);
    int put_PositionSum(double sum);
    int put_Quantity(double quantity);
    int put_Price(double price);
    int put_TextWrap(int wrap);
    int put_Name(String name);
    int put_PositionType(int type);
    int put_PositionPaymentType(int type);
    int Registration();

    int put_Summ(double summ);
    int put_TypeClose(int type);
    int Payment();
    int put_DiscountType(int type);
    int put_Destination(int destination);
    int Discount();
    int Charge();

    int put_ReportType(int type);
    int Report();
    int PrintFooter();

    int put_Caption(String caption);
    int put_Alignment(int alignment);
    int PrintString();

    int put_BarcodeType(int type);
    int put_Barcode(String barcode);
    int put_Height(int height);
    int put_BarcodePrintType(int type);
    int put_PrintBarcodeText(boolean print);
    int put_BarcodeControlCode(boolean controlCode);
    int put_Scale(double scale);
    int put_BarcodeCorrection(int correction);
    int put_BarcodeColumns(int columns);
    int put_BarcodeRows(int rows);
    int put_BarcodeProportions(int proportions);
    int put_BarcodeUseProportions(boolean use);
    int put_BarcodePackingMode(int mode);
    int put_BarcodePixelProportions(int proportions);
    int PrintBarcode();

    int CashIncome();
    int CashOutcome();
    int OpenSession();
    int OpenDrawer();
}

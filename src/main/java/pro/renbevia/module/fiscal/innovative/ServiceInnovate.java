/*
 * Drives a fiscal cash register through a remote Android service reached by binding, turning
 * receipt, cash in/out, non-fiscal text and day-report requests into ordered calls on the
 * IKriptonLib interface. Binding starts in the constructor and completes asynchronously:
 * serviceIKripton is set and the device session prepared only in onServiceConnected, so the
 * methods that talk to the device need that callback to have run first. Amounts and quantities are
 * floored by roundDown2 and roundDown3, then turned into dot-separated strings by convertPrice and
 * convertQuant before they are sent. After device commands, or when they fail remotely, the error
 * register is read with readError and mapped by getExceptionFromByte into one shared
 * InnovateDataResponse. The receipt methods also store the receipt number there, and setCallBack
 * passes that object to a caller.
 */
package pro.renbevia.module.fiscal.innovative;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.zensatec.spvva.appservk.IKriptonLib;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.module.fiscal.innovative.data.InnovateData;
import pro.renbevia.module.fiscal.innovative.data.InnovateDataResponse;

/**
 * Acts as its own ServiceConnection: the object handed to bindService and unbindService is this
 * instance, so one instance owns one binding and the device session opened in onServiceConnected.
 */
public class ServiceInnovate implements ServiceConnection {
    /**
     * Used only for the debug messages written when the port fails to initialise, when the error
     * register reply is missing, and when the link to the device fails.
     */
    Logger log = LoggerFactory.getLogger(ServiceInnovate.class);
    /**
     * Holds the boolean returned by bindService in the constructor. It tells whether the bind
     * request was accepted, not whether onServiceConnected has run, and checkConnection returns it
     * as is.
     */
    private boolean fservice;
    private Activity activity;
    /**
     * Set false at the start of onServiceConnected and true once ConnectToDevice has been
     * attempted. It becomes true even if that call threw, because the catch only prints the trace.
     */
    private boolean fsocket;
    /**
     * Set false at connect time and true after SendCmd has been attempted.
     * getIOerrorFromKriptonLib sets it true again whenever ReadError gives a non-null reply.
     */
    private boolean fstream;
    /**
     * Null until onServiceConnected fills it from the binder. Any device call made before then
     * throws NullPointerException, and the wrappers do not catch it because they only catch
     * RemoteException.
     */
    public IKriptonLib serviceIKripton;
    private Gson gson;
    /**
     * Baud rate passed to ConnectToDevice in onServiceConnected.
     */
    public static final int UARTSpeed = 115200;
    /**
     * Passed to SetIDDEV only when it is exactly nine characters long; the default has nine
     * characters, so the call is made.
     */
    private String iddev = "000000000";
    /**
     * Sent with SetPassword and again as the operator password in WriteOperator during
     * onServiceConnected.
     */
    private String password = "000000";
    /**
     * One response object shared by every operation: getExceptionFromByte overwrites status,
     * errorCode and errorDescription, and the receipt methods set checkNumb. Nothing resets it, so
     * any field the latest call does not touch keeps the value an earlier call left.
     */
    InnovateDataResponse response = new InnovateDataResponse();

    /**
     * * Конструктор принимает Activity и привязывается к сервису KriptonLib
     */
    public ServiceInnovate(final Activity activity) {
        // Kept so that unBindService can unbind through the same Activity that did the binding.
        this.activity = activity;
        gson = new Gson();
        // fservice is false on a fresh instance, so the bind is always attempted here.
        if (!fservice) {
            // The action names the service and setPackage pins it to one package, which makes the
            // intent explicit as Android requires for bindService.
            Intent intent = new Intent("com.zensatec.spvva.appservk.ServKLibr");
            intent.setPackage("com.zensatec.spvva.appservk");
            // BIND_AUTO_CREATE starts the service if needed. The call returns at once and
            // onServiceConnected runs later, so the device cannot be used right after
            // construction.
            fservice = activity.bindService(intent, ServiceInnovate.this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sends a cash-in or cash-out amount with ServiceInOut1 under operator code 19, the same code
     * that onServiceConnected registers with WriteOperator, and then closes the receipt. For
     * example, 150.999 goes out as "150.99".
     */
    public void cashIncomeAndOutcome(double incomeSum) {

        try {
            serviceIKripton.ServiceInOut1(19, convertPrice(incomeSum));
        } catch (RemoteException e) {
            // The error register is read only when the remote call fails, so a successful
            // ServiceInOut1 does not update response here.
            getExceptionFromByte(readError());
            e.printStackTrace();
        }
        // Runs even after a failed ServiceInOut1, because the catch above does not return.
        closeReceipt();

    }

    /**
     * Builds a fiscal receipt opened with third argument 1 (sellFiscalCheck passes 0), opens the
     * drawer, sells each item, prints the total, applies payments, closes the receipt and stores
     * its number. Unlike sellFiscalCheck, it does not define articles with addArticleNew or apply
     * per-item discounts; each line refers to item.code only.
     */
    public void sellReturn(InnovateData data) {
        // items and payments must be non-null arrays. Each array is cloned and wrapped, so the
        // loops walk a shallow copy of the element references.
        List<InnovateData.Item> itemsList = Arrays.asList(data.items.clone());
        List<InnovateData.Payment> paymentsList = Arrays.asList(data.payments.clone());
        // Operator 19 matches the code written by WriteOperator in onServiceConnected.
        openFiscRec(19, 0, 1);
        // The drawer is opened right after the receipt is opened, before any line is sold.
        openDrawer();
        for (InnovateData.Item item : itemsList) {

            // item.price is a string parsed here, so a non-numeric price throws
            // NumberFormatException out of this method before closeReceipt is reached. Quantity is
            // floored to three places and price to two: 1.2345 and "9.999" go out as "1.234" and
            // "9.99".
            sellArticle(item.code, convertQuant(item.quantity), convertPrice(Double.parseDouble(item.price)));
        }
        // Printed after every line is sold and before any payment is applied.
        printTotal(0);

        for (InnovateData.Payment payment : paymentsList) {
            // Payment types are matched exactly. "cash" goes to Payment with form 0, "cashless"
            // goes to PaymentByCard with form 1 and the rrn as text, and any other type is skipped
            // with no error; a null type throws NullPointerException.
            if (payment.type.equals("cash")) {
                payment(0, convertPrice(payment.sum));
            } else if (payment.type.equals("cashless")) {
                try {
                    serviceIKripton.PaymentByCard(1, convertPrice(payment.sum), String.valueOf(payment.rrn));
                } catch (RemoteException e) {
                    getExceptionFromByte(readError());
                    e.printStackTrace();
                }
            }
        }
        // Closed with argument 0 after all payments, even if some of them failed remotely, since
        // every catch above continues.
        closeReceipt();
        try {
            // ReadOutParsInd(0) is parsed as a decimal int. On success the error register is read
            // and mapped once more, so on the normal path response.status reflects the register
            // after the whole receipt; between commands the register is consulted only when a
            // RemoteException occurs.
            response.checkNumb = Integer.parseInt(serviceIKripton.ReadOutParsInd(0));
            getExceptionFromByte(readError());
        } catch (RemoteException e) {
            getExceptionFromByte(readError());
            e.printStackTrace();
        } catch (NumberFormatException nfe) {
            getExceptionFromByte(readError());

        }

    }

    /**
     * Opens the cash drawer; on a RemoteException the error register is read and mapped into
     * response.
     */
    public void openDrawer() {
        try {
            this.serviceIKripton.OpenDrawer();
        } catch (RemoteException e) {
            getExceptionFromByte(readError());
            e.printStackTrace();
        }
    }

    /**
     * Builds a fiscal sale receipt opened with 19, 0, 0. For each item it defines the article,
     * sells it and applies an absolute discount when one is set; it then prints the total, applies
     * payments, closes the receipt and stores its number in response.checkNumb.
     */
    public void sellFiscalCheck(InnovateData data) {
        InnovateData.OperatorData operatorData = data.operatorData;
        List<InnovateData.Item> itemsList = Arrays.asList(data.items.clone());
        List<InnovateData.Payment> paymentsList = Arrays.asList(data.payments.clone());

        openFiscRec(19, 0, 0);
        for (InnovateData.Item item : itemsList) {
            // Each article is defined with group 0 and type 1 just before SellArticle refers to it
            // by the same code. The sale continues whatever addArticleNew returns.
            addArticleNew(item.code, item.name, item.tax, 0, 1, item.unit, item.uktzed, item.barcode);
            sellArticle(item.code, convertQuant(item.quantity), convertPrice(Double.parseDouble(item.price)));
            // Any non-zero value, positive or negative, triggers DiscAbsolutItem right after this
            // item's SellArticle. The value is floored to cents, so 2.505 goes out as "2.50" and
            // -1.234 as "-1.24".
            if (item.discountOrAllowance != 0.0) {
                try {
                    serviceIKripton.DiscAbsolutItem(convertPrice(item.discountOrAllowance));
                } catch (RemoteException e) {
                    getExceptionFromByte(readError());
                    e.printStackTrace();
                }
            }
        }

        // Printed once after all lines and their discounts, before payments.
        printTotal(0);
        for (InnovateData.Payment payment : paymentsList) {
            if (payment.type.equals("cash")) {
                // Same payment handling as sellReturn: only "cash" and "cashless" are acted on,
                // and any other type is passed over.
                payment(0, convertPrice(payment.sum));
            } else if (payment.type.equals("cashless")) {
                try {
                    serviceIKripton.PaymentByCard(1, convertPrice(payment.sum), String.valueOf(payment.rrn));
                } catch (RemoteException e) {
                    getExceptionFromByte(readError());
                    e.printStackTrace();
                }
            }
        }
        // Closed even when earlier lines or payments failed remotely, because every catch above
        // continues.
        closeReceipt();
        try {
            // The receipt number is read after closing. The error register is mapped on success as
            // well as on failure, and a non-numeric reply keeps the previous checkNumb.
            response.checkNumb = Integer.parseInt(serviceIKripton.ReadOutParsInd(0));
            getExceptionFromByte(readError());
        } catch (RemoteException e) {
            getExceptionFromByte(readError());
            e.printStackTrace();
        } catch (NumberFormatException nfe) {
            getExceptionFromByte(readError());

        }
    }

    /**
     * Floors d to two decimals toward negative infinity: 12.349 gives 12.34 and -0.001 gives
     * -0.01. BigDecimal.valueOf goes through Double.toString, so 0.29 stays 0.29, whereas
     * floor(0.29 * 100) / 100 would give 0.28 because the binary product is 28.999999999999996.
     */
    public static double roundDown2(double d) {
        // NaN and the infinities cannot become a BigDecimal, so they take plain arithmetic, which
        // returns them unchanged.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Math.floor(d * 100) / 100;
        }
        // Example: 3.14159 gives 3.14, and 5.0 stays 5.0, which convertPrice then prints as
        // "5.00".
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.FLOOR).doubleValue();
    }

    /**
     * Turns an amount into the text the device calls take. The value is floored to two places,
     * formatted with pattern #.00, and any comma decimal separator of the default locale is
     * replaced by a dot: 7 gives "7.00", and 0.5 gives ".50" because # prints no zero integer
     * digit.
     */
    private String convertPrice(double d) {
        String pattern = "#.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        // DecimalFormat's default HALF_EVEN rounding has nothing left to round because the value
        // is already floored to two places. The pattern has no grouping, so the only separator to
        // replace is the decimal one.
        return decimalFormat.format(roundDown2(d)).replace(',', '.');
    }

    /**
     * Same flooring as roundDown2 but at three places, with the same NaN and infinity branch.
     */
    private static double roundDown3(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Math.floor(d * 1000) / 1000;
        }
        // Example: 0.1235 floors to 0.123 and -0.0001 to -0.001.
        return BigDecimal.valueOf(d).setScale(3, RoundingMode.FLOOR).doubleValue();
    }

    /**
     * Quantity text for SellArticle: floored to three places and printed with three decimals and a
     * dot, so 2 gives "2.000" and 0.25 gives ".250".
     */
    private String convertQuant(double d) {
        String pattern = "#.000";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        return decimalFormat.format(roundDown3(d)).replace(',', '.');
    }

    /**
     * Sends one payment of form payForm with an already formatted sum. On a RemoteException the
     * trace is printed and the error register is mapped into response.
     */
    private void payment(int payForm, String sum) {
        try {
            serviceIKripton.Payment(payForm, sum);
        } catch (RemoteException e) {
            e.printStackTrace();
            getExceptionFromByte(readError());
        }
    }

    /**
     * A RemoteException here is only printed; response is not updated.
     */
    private void printTotal(int para) {
        try {
            serviceIKripton.PrintTotal(para);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes operator, time and code through unchanged. The sale path uses 19, 0, 0 and sellReturn
     * uses 19, 0, 1.
     */
    private void openFiscRec(int oper, int time, int kod) {
        try {
            serviceIKripton.OpenFiscRec(oper, time, kod);
        } catch (RemoteException e) {
            getExceptionFromByte(readError());
            e.printStackTrace();
        }
    }

    /**
     * Registers an operator code, password and name on the device; failures are only printed and
     * do not touch response.
     */
    private void writeOperator(int operatorCode, String password, String unom) {
        try {
            serviceIKripton.WriteOperator(operatorCode, password, unom);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always closes with argument 0 and maps the error register only when the remote call throws.
     */
    private void closeReceipt() {
        try {
            // Argument 0 is used for every receipt closed in this class, fiscal or cash in/out.
            serviceIKripton.CloseReceipt(0);
        } catch (RemoteException e) {
            getExceptionFromByte(readError());
            e.printStackTrace();
        }

    }

    /**
     * Cuts the paper; a RemoteException is only printed.
     */
    private void cutReceipt() {
        try {
            serviceIKripton.CutReceipt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints each item whose type is "text" and then cuts the paper once; items of any other type
     * are skipped. Returns false in every case, including success.
     */
    public boolean openNonFiscRec(InnovateData data) {

        try {
            List<InnovateData.Item> itemsList = Arrays.asList(data.items.clone());

            for (InnovateData.Item item : itemsList) {
                if (item.type.equals("text")) {
                    // OpenNonFiscRec is issued before each text item rather than once before the
                    // loop, so two text items give two open requests, each followed by its
                    // PrintText.
                    serviceIKripton.OpenNonFiscRec();
                    serviceIKripton.PrintText(item.text);
                }
            }
            // Reached only when no remote call in the loop threw. Otherwise the cut is skipped and
            // the error register is mapped instead.
            serviceIKripton.CutReceipt();

        } catch (RemoteException e) {
            getExceptionFromByte(readError());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prints a fixed text, then queries GetIOerr and discards its result. Returns false in every
     * case, and response is never updated here.
     */
    public boolean printText(String s) {
        try {
            serviceIKripton.PrintText("some words");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            serviceIKripton.GetIOerr();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sells one line by article code. Callers pass the quantity string as kiln and the price
     * string as default_opt, already formatted by convertQuant and convertPrice.
     */
    public void sellArticle(int articleNumber, String kiln, String default_opt) {
        try {
            serviceIKripton.SellArticle(articleNumber, kiln, default_opt);
        } catch (RemoteException e) {

            getExceptionFromByte(readError());
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the text of ReadOutPars() equals the characters of the fixed byte
     * array. Any other reply, and a RemoteException, gives true.
     */
    public boolean readArticle(int articleNumber) {
        try {
            // ReadArticle's own return value is not used; the answer compared below comes from
            // ReadOutPars afterwards.
            serviceIKripton.ReadArticle(articleNumber);
            if (serviceIKripton.ReadOutPars().toString().equals(new String(new byte[]{48, 50, 48, 65, 59}))) {
                return false;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The error register is read after PrintDayReport(0), so the response reflects this report.
     */
    public void zReport() {
        try {
            // Argument 0 selects this report; xReport passes 1 to the same call.
            serviceIKripton.PrintDayReport(0);
            getExceptionFromByte(readError());
        } catch (RemoteException e) {
            getExceptionFromByte(readError());
            e.printStackTrace();
        }
    }

    /**
     * Same PrintDayReport call with argument 1. The error register is mapped only after a
     * successful call, while a RemoteException is just printed and leaves response unchanged.
     */
    public void xReport() {
        try {
            serviceIKripton.PrintDayReport(1);
            getExceptionFromByte(readError());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the device's answer to the article definition, or false when the remote call throws.
     * sellFiscalCheck calls it with group 0 and type 1 for each item.
     */
    public boolean addArticleNew(int artCode, String artName, int artTax, int artGroup, int artType, String artUnit, String artUKTZED, String artGtin) {
        try {
            return serviceIKripton.AddArticleNew(artCode, artName, artTax, artGroup, artType, artUnit, artUKTZED, artGtin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Runs on the main thread once the bind completes, then prepares the device in a fixed order:
     * password, device id, port, connection at UARTSpeed, start of data, command 0x80 and operator
     * registration. Each step's RemoteException is only printed, so a failed step does not stop
     * the later ones. A false result from InitPort is the only thing that ends the sequence early.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // asInterface gives a local object or a proxy, depending on where the service runs; every
        // later device call goes through this reference.
        serviceIKripton = IKriptonLib.Stub.asInterface(iBinder);
        // Both flags start false on each connection and are raised as the sequence advances.
        fsocket = false;
        fstream = false;
        try {
            // The password is set before any other device command in the sequence.
            serviceIKripton.SetPassword(password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // SetIDDEV is skipped when iddev is not exactly nine characters.
        if (iddev.length() == 9) {
            try {
                serviceIKripton.SetIDDEV(iddev);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Stays false if InitPort throws, so a remote failure is handled like a refused port.
        boolean finite = false;
        try {
            finite = serviceIKripton.InitPort();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Without an open port, ConnectToDevice, BeginSendData, SendCmd and WriteOperator are not
        // issued, although serviceIKripton is already set for later calls.
        if (!finite) {
            log.debug("Фатальна помилка! ");
            return;
        }
        try {
            serviceIKripton.ConnectToDevice(UARTSpeed);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Set even if ConnectToDevice threw.
        fsocket = true;
        try {
            serviceIKripton.BeginSendData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            // Sends command 0x80 with an empty argument string. The extra catch of Exception also
            // absorbs runtime failures from this call, so the sequence always reaches
            // WriteOperator.
            serviceIKripton.SendCmd(0x80, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fstream = true;
        try {
            // Registers operator 19, the code used by openFiscRec and ServiceInOut1, with the same
            // password as SetPassword.
            serviceIKripton.WriteOperator(19, password, "Касир");
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty: serviceIKripton keeps the old proxy and fservice keeps its value. Later calls then go
     * to a dead binder and fail with a RemoteException.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    /**
     * Reads the error register and, on a non-null reply, marks fstream and asks the device for its
     * I/O error with GetIOerr, whose value is discarded. Nothing is written to response.
     */
    public void getIOerrorFromKriptonLib() {
        String s = null;
        try {
            s = serviceIKripton.ReadError();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed read ends the method without touching fstream.
            return;
        }

        // A null reply is logged and ends the method before GetIOerr is called.
        if (s == null) {
            log.debug("Помилка! Некоректна відповідь реєстратора.");
            return;
        }
        fstream = true;
        try {
            // A failure here is logged as a link error with the device and then printed.
            serviceIKripton.GetIOerr();
        } catch (RemoteException e) {
            log.debug("Помилка зв'язку з пристрієм.");
            e.printStackTrace();
        }
    }


    /**
     * Writes the label se followed by the ReadOutPars reply to standard output rather than to log.
     */
    public void readOutParsKryptoLib(String se) {
        try {
            System.out.println("read params " + se + serviceIKripton.ReadOutPars());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unbinds this connection through the Activity that bound it. fservice and serviceIKripton
     * stay as they are, and onServiceDisconnected is not called for an explicit unbind.
     */
    public void unBindService() {
        activity.unbindService(this);
    }

    /**
     * Reports only the bindService result from the constructor, so it can be true before
     * onServiceConnected has run or after the port failed to open.
     */
    public boolean checkConnection() {
        return fservice;
    }

    /**
     * Returns the error register text, or the literal "error" when the read throws.
     * getExceptionFromByte turns that into "0xerror", which matches no case, so response is left
     * unchanged.
     */
    private String readError() {
        try {
            return serviceIKripton.ReadError();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "error";
    }

    /**
     * Maps a register code to response fields by prefixing "0x" and switching on the exact text,
     * so the code must use upper-case hex: "000b" becomes "0x000b" and matches nothing. Codes that
     * are not listed, "error", and a null code (concatenated as "0xnull") all leave response
     * unchanged.
     */
    void getExceptionFromByte(String errorCode) {
        String errorC = "0x" + errorCode;
        switch (errorC) {
            // Most cases set status to "error" and fill errorCode with a fresh readError call,
            // which is a second round trip to the service. 0x0103 to 0x0903 share one field-format
            // text whose high byte is the field number, so 0x0303 stands for the third field.
            case "0x0103":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0203":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0303":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0403":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0503":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0603":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0703":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0803":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0903":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x180B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Невозможно выполнить аннулирование в данном состоянии документа. Необходимо выполнить закрытие чека (командой 65h).";
                break;
            // The only case that sets status to "done"; errorCode is re-read from the register
            // here too.
            case "0x0000":
                response.errorCode = readError();
                response.status = "done";
                response.errorDescription = "Без ошибок. Возвращается при успешном выполнии всех команд.";
                break;
            case "0x0001":
                response.errorCode = readError();
                response.status = "error";
                response.errorDescription = "Неопределенная ошибка оборудования";
                break;
            case "0x0002":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Нет такой команды с таким кодом (возможно неверно выбран протокол обмена регистратора с ПК).";
                break;
            case "0x0003":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Формат поля 0xNN03 неверен, где NN -Порядковый номер неверного поля";
                break;
            case "0x0005":
                response.status = "error";
                response.errorDescription = "Нет свободного места для записи в ФП";
                response.errorCode = readError();
                break;
            case "0x0006":
                response.errorCode = readError();
                response.status = "error";
                response.errorDescription = "Неверный пароль доступа.";
                break;
            case "0x0007":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Неверный режим аппарата (перемычка)";
                break;
            case "0x0008":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Обнаружено арифметическое переполнение.";
                break;
            case "0x0009":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Оператор не может быть удален";
                break;
            case "0x000A":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Недостаточно свободного места для выполнения команды";
                break;
            case "0x000B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Неверное состояние документа выполняется попытка повторно открыть документ, или выполняется попытка выполнить продажу без предварительного открытия чека.";
                break;
            case "0x00B9":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Не запрограммирован получатель";
                break;
            case "0x00C0":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "TMPBuff: Не соответствует заголовок";
                break;
            case "0x00D0":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "SIM: неправильный порядок вычисления хэша";
                break;
            // Cases written like this one set errorCode to the literal "error" without re-reading
            // the register and do not assign status, so status keeps whatever an earlier call
            // left, possibly "done".
            case "0x00D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: карточку необходимо форматировать";
                break;
            case "0x00F0":
                response.errorCode = "error";
                response.errorDescription = "ФСтрока: Параметры";
                break;
            case "0x00F1":
                response.errorCode = "error";
                response.errorDescription = "Строка ввода: Величина за пределами";
                break;
            case "0x0101":
                response.errorCode = readError();
                response.status = "error";
                response.errorDescription = "Ошибка принтера. Отказ печатающего механизма.";
                break;
            case "0x0102":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Данная функция не поддерживается в данной модели регистратора.";
                break;
            case "0x0105":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка записи в ФП";
                break;
            case "0x0107":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "В данном состоянии смены не выполнима. (Возможно, требуется выполнить принудительное обнуление контрольной ленты).";
                break;
            case "0x0109":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Чтение/запись по неинициализированному указателю";
                break;
            case "0x010A":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Длина записи больше максимума (>255)";
                break;
            case "0x010B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Недостаточно свободного места для выполнения команды";
                break;
            case "0x01C0":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "TMPBuff: данные не совпали с ранее сохраненными";
                break;
            case "0x01D0":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "SIM: подпись не совпадает";
                break;
            case "0x01D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Недостаточно свободного места для выполнения команды";
                break;
            case "0x01F0":
                response.errorCode = "error";
                response.errorDescription = "ФСтрока: Тип данных";
                break;
            case "0x01F1":
                response.errorCode = "error";
                response.errorDescription = "Строка ввода: Нельзя изменять";
                break;
            case "0x0201":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка RAM";
                break;
            case "0x0202":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "В сообщении нет данных";
                break;
            case "0x0205":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Заводской номер не установлен";
                break;
            case "0x0207":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Необходимо выгрузить контрольную ленту (бумажную/подписанную)";
                break;
            case "0x0209":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Чтение/запись по неинициализированному указателю";
                break;
            case "0x020A":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Артикул/Кассир/.. с данным кодом не найден";
                break;
            case "0x020B":
                response.errorCode = "error";
                response.errorDescription = "Неизвестный тип записи продажи";
                break;
            case "0x02B9":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Не открыт чек нужного типа (для оформления перевода или билета)";
                break;
            case "0x02C0":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "TMPBuff: за пределами буфера";
                break;
            case "0x02D0":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "SIM: подпись не совпадает";
                break;
            case "0x02D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Ошибка создания файла, файл с таким именем уже существует";
                break;
            case "0x02F0":
                response.errorCode = "error";
                response.errorDescription = "ФСтрока: Выбор шрифта";
                break;
            case "0x02F1":
                response.errorCode = "error";
                response.errorDescription = "Отменено пользователем";
                break;
            case "0x0301":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка Контрольная сумма памяти программ. ";
                break;
            case "0x0302":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Переполнение буфера приемника/передатчика";
                break;
            case "0x0305":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Дата последней записи меньше чем та, что пытаемся установить";
                break;
            case "0x0307":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Аппарат находится в автономном режиме";
                break;
            case "0x0309":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Выделен недостаточный буфер";
                break;
            case "0x030A":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Индекс за пределами базы";
                break;
            case "0x030B":
                response.errorCode = "error";
                response.errorDescription = "Аннуляция: не может начинаться с данной операции";
                break;
            case "0x03D0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Ошибка закрытого ключа";
                break;
            case "0x03D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Ошибка чтения файла, запрошенный размер на чтение больше фактического размера файла";
                break;
            case "0x03F0":
                response.errorCode = "error";
                response.errorDescription = "ФСтрока: Выравнивание";
                break;
            case "0x0401":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка flash памяти. Нет физического доступа к Flash памяти.";
                break;
            case "0x0402":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ширина бумаги меньше горизонтального размера логотипа.";
                break;
            case "0x0405":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Нельзя выходить за пределы суток";
                break;
            case "0x0407":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Смена закрыта, но не обнулена. (Возможно, требуется выполнить принудительное обнуление контрольной ленты).";
                break;
            case "0x0409":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка данных";
                break;
            case "0x040B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Аннуляция: данная операция в чеке не найдена";
                break;
            case "0x04D0":
                response.errorCode = "error";
                response.errorDescription = "SIM: ID_DEV не установлен";

                break;
            case "0x04D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Попытка произвести операции с открытым файлом";
                break;
            case "0x04F0":
                response.errorCode = "error";
                response.errorDescription = "Не верно используются символы форматирования после модификатора '%'";
                break;
            case "0x0501":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка Дисплея (дисплей не подключён к регистратору)";
                break;
            case "0x0505":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка фискальной памяти";
                break;
            case "0x0507":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Персонализация не выполнена.";
                break;
            case "0x050A":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Налог запрещен";
                break;
            case "0x050B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Аннуляция: последовательность неполная";
                break;
            case "0x05D0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Неверное состояние карты";
                break;
            case "0x05D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: ошибка открытия файла - не найден файл или директория";
                break;
            case "0x05F0":
                response.errorCode = "error";
                response.errorDescription = "DBF: Формат файла неверен";
                break;
            case "0x0601":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка часов, необходимо скорректировать время";
                break;
            case "0x0605":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Фискальная память исчерпана или попытка установки не корректных параметров налогов.";
                break;
            case "0x0607":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Не все данные переданы эквайеру перед сменой налоговых номеров";
                break;
            case "0x060A":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Продаж по налоговой группе не было";
                break;
            case "0x060B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Аннулировать нечего";

                break;
            case "0x06D0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Ошибка подписывания";
                break;
            case "0x06D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: AccessMode";
                break;
            case "0x06F0":
                response.errorCode = "error";
                response.errorDescription = "DBF: Количество полей больше максимального";
                break;
            case "0x0701":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка возникла вследствие понижения питания (просадка питающей сети).";

                break;
            case "0x0705":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Данная команда выполняется только в фискальном режиме";
                break;
            case "0x0707":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Версия внутреннего ПО не активирована. Требуется ключ активации ПО.";
                break;
            case "0x070A":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Использование такого типа налога запрещено";

                break;
            case "0x070B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Копия заданных чеков недоступна";
                break;
            case "0x07D0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Ошибка формата XML";
                break;
            case "0x07D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: rErrSD_PathLength";
                break;
            case "0x07F0":
                response.errorCode = "error";
                response.errorDescription = "DBF: Обращение к несуществующей записи";
                break;
            case "0x0801":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "SIM: отказ оборудования. Требуется замена или восстановление МБ SAM";
                break;
            case "0x0805":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "дата и время не были установлены с момента последнего аварийного обнуления ОЗУ";
                break;
            case "0x0807":
                response.errorCode = "error";
                response.errorDescription = "Версия внутреннего ПО активирована.";

                break;
            case "0x080B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Недостаточно наличности для выполнения операции";

                break;
            case "0x08D0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Ошибка версии ключа";
                break;
            case "0x08D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Ошибка открытия/создания файла";
                break;
            case "0x08F0":
                response.errorCode = "error";
                response.errorDescription = "DBF: Недопустимый тип поля";

                break;
            case "0x0901":
                response.errorCode = readError();
                response.status = "error";
                response.errorDescription = "MMC: отказ оборудования. Требуется замена или восстановление microSD носителя.";

                break;
            case "0x0905":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "С начала смены прошло более 24х часов. Необходимо выполнить Z-отчёт";

                break;
            case "0x0907":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Неверный ключ активации версии.";
                break;
            case "0x090B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Данный вид оплаты в этом чеке запрещен.";

                break;
            case "0x09D0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Документ уничтожен";
                break;
            case "0x09D1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Ошибка записи файла";
                break;
            case "0x09F0":
                response.errorCode = "error";
                response.errorDescription = "DBF: : Неверное значение в поле";

                break;
            case "0x0A01":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка превышения времени ожидания ответа от принтера";

                break;
            case "0x0A05":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Необходимо скорректировать время. Установите текущее время.";

                break;
            case "0x0A07":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Удаленный сервис не активирован.";
                break;
            case "0x0A0B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Сдача с данного вида оплаты запрещена";
                break;
            case "0x0AD0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Документ изменен";
                break;
            case "0x0AD1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Необходимо обратиться в службу сервиса";

                break;
            case "0x0AF0":
                response.errorCode = "error";
                response.errorDescription = "DBF: : Значение для поиска не задано";

                break;
            case "0x0B05":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка в формате таблицы";

                break;

            case "0x0B07":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Режим чтения КСЕФ не разблокирован.";

                break;
            case "0x0B0B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Значение скидки вышло за пределы";

                break;
            case "0x0BD0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Неверный размер документа";

                break;
            case "0x0BD1":
                response.errorCode = "error";
                response.errorDescription = "MMC: Ошибка в записях КСЕФ. Необходимо обратиться в службу сервиса";

                break;
            case "0x0BF0":
                response.errorCode = "error";
                response.errorDescription = "DBF: : База не открыта";

                break;
            case "0x0C05":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка в формате даты";

                break;
            case "0x0C07":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Не выбран режим выдачи билетов";

                break;
            case "0x0C0B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Переполнение итога по чеку";
                break;
            case "0x0CD0":
                response.errorCode = "error";
                response.errorDescription = "SIM: Копия документа временно недоступна. Идет передача данных.";

                break;
            case "0x0D05":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка в формате времени";

                break;
            case "0x0D07":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Операция отвергнута. Выполняется автоматический перевод на зимнее время.";
                break;

            case "0x0D0B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Переполнение по оплатам";
                break;
            case "0x0E05":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Время что пытаемся установить меньше текущего";

                break;
            case "0x0E0B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Вышли за пределы буфера";

                break;
            case "0x0F05":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Есть не отправленные эквайеру документы в течение 72 часов или более";

                break;
            case "0x0F0B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Продажа: ошибка в количестве";
                break;
            case "0x100B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Продажа: ошибка в цене";

                break;
            case "0x110B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Аннуляция: удаляемая последовательность заблокирована";

                break;
            case "0x120B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Продажа: достигнуто максимальное количество позиций в чеке (комментарии считаются как позиции)";

                break;
            case "0x130B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Нет ответа от банковского терминала, подключенного к регистратору напрямую.";

                break;
            case "0x140B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Ошибка выполнения округления";

                break;
            case "0x150B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Выполнено округление с пересчетом базы округления, но чек закрывается без налом. На сегодняшний день режим с пересчетом базы округления не используется, необходимо его отключить – команда 46;0;";

                break;
            case "0x160B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Установлен режим с пересчетом базы округления, а округление невыполнено в команде «напечатать итог» На сегодняшний день режим спересчетом базы округления не используется, необходимо его отключить– команда 46;0;";

                break;
            // Last mapped code. The switch has no default, so any code not listed here falls
            // through and leaves response as it was.
            case "0x170B":
                response.status = "error";
                response.errorCode = readError();
                response.errorDescription = "Тип заявленного чека не верен по итогу чека (смешанный чек)";

                break;

        }
    }

    /**
     * Passes the reference to the shared response to the callback as it stands, so call it after
     * an operation to report that operation's status, code and receipt number. The null check only
     * matters if response is set to null elsewhere, since this class creates it with the instance
     * and never reassigns it.
     */
    public void setCallBack(IResponseData iResponseData) {
        if (response != null) {
            iResponseData.setData(response);
        }

    }
}

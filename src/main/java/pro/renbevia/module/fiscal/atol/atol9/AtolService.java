/*
 * Drives a fiscal printer through the Fptr driver on behalf of a WebView page. Each public method
 * starts a new thread running one Runnable inner class. That runnable creates a driver, applies
 * the stored settings, enables the device, reads its status and then does one job: a sale or
 * return check, an X or Z report, a cash deposit or withdrawal, opening a session, opening the
 * drawer or printing slip text. The private helpers all act on the driver field, so each runnable
 * assigns it first and destroys it in its finally block. Driver failures become a DriverException
 * via checkError and are reported to the page by sendError as a JavaScript call.
 */
package pro.renbevia.module.fiscal.atol.atol9;

import android.content.Context;

import com.obvonex.drivers.fptr.Fptr;
import com.obvonex.drivers.fptr.IFptr;

import java.math.BigDecimal;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.fprinter.FPrinterAtol;
import pro.renbevia.model.requestDataObjects.fprinter.Register;
import pro.renbevia.model.requestDataObjects.fprinter.SlipCheck;

/**
 * Holds the settings and request data taken from FPrintData at construction. The public methods
 * return at once and the work finishes on a new thread; within this class the only thing sent back
 * to the page is an error call.
 */
public class AtolService {



    /**
     * Android context taken from the WebViewSender and passed to driver.create in every runnable.
     */
    private Context context;

    /**
     * Device settings string applied with put_DeviceSettings before the device is enabled.
     */
    private String settings;

    /**
     * Copied from atol.TaxVariant and written by setSystemOfTaxation as the value of fiscal
     * property 1055.
     */
    private int taxVariant;

    /**
     * Request payload: check lines, cash and non-cash amounts, the cash Summ, the slip entries and
     * the AddNonfiscalCheck flag all come from here.
     */
    private FPrinterAtol atol;

    /**
     * Channel back to the page; sendError passes JavaScript to it, and the constructor also takes
     * the context from it.
     */
    private WebViewSender webViewSender;

    /**
     * Current driver instance, replaced by each runnable at the start of run and destroyed in its
     * finally; every private helper reads this field instead of taking the driver as a parameter.
     */
    private IFptr driver;

    private static boolean
            PRINT_FISCAL_CHECK = false,
            PRINT_NONFISCAL_CHECK = false;

    /**
     * Reads all state once. getWebViewSender and getFPrinterAtol must return non-null objects,
     * because getContext and TaxVariant are dereferenced here and a null would throw
     * NullPointerException.
     */
    public AtolService(FPrintData fPrintData) {

        this.settings = fPrintData.getSettings();

        this.atol = fPrintData.getFPrinterAtol();

        this.webViewSender = fPrintData.getWebViewSender();

        this.context = this.webViewSender.getContext();

        this.taxVariant = this.atol.TaxVariant;

    }

    /**
     * Returns immediately. The sale runs on a new thread, and its failures reach the page through
     * sendError rather than this caller; the other public methods below follow the same pattern.
     */
    public void sellCheckPrint() {

        Runnable sellCheck = new SellCheckPrint();

        new Thread(sellCheck).start();

    }

    public void xReportCheckPrint() {

        Runnable xReport = new XReportCheckPrint();

        new Thread(xReport).start();

    }

    public void closeShiftPrint() {

        Runnable closeShift = new CloseShiftPrint();

        new Thread(closeShift).start();

    }

    public void cashIncome() {

        Runnable cashIncome = new CashIncome();

        new Thread(cashIncome).start();

    }

    public void cashOutcome() {

        Runnable cashOutcome = new CashOutcome();

        new Thread(cashOutcome).start();

    }

    public void openSession() {

        Runnable openSession = new OpenSession();

        new Thread(openSession).start();

    }

    public void openDrawer() {

        Runnable openDrawer = new OpenDrawer();

        new Thread(openDrawer).start();

    }

    public void returns() {

        Runnable rets = new Return();

        new Thread(rets).start();

    }

    public void printNonfiscalCheck() {

        Runnable printNonfiscalCheck = new PrintNonfiscalCheck();

        new Thread(printNonfiscalCheck).start();

    }

    /**
     * Prints a sale check. It opens check type 1, registers each line from atol.CheckStrings,
     * takes the cash and non-cash payments, optionally prints slip content and then closes the
     * check.
     */
    class SellCheckPrint implements Runnable {

        @Override
        public void run() {

            // Assigned before the try so the finally block always has an instance to destroy, even
            // when create throws.
            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                // Each driver call returns a negative value on failure. checkError then turns the
                // current result code into a DriverException, which skips the rest of the job and
                // lands in the outer catch.
                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                // Cancels any check that is still open before a new one starts. Result codes -16
                // and -3801 from this step are tolerated and the job continues; any other failure
                // is rethrown to the outer catch.
                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                // If opening the check fails with result code -3822, a Z report is run and the
                // open is retried once; a second failure propagates to the outer catch.
                try {

                    openCheck(1);

                    AtolService.this.driver.put_OperationType(0);

                } catch (DriverException e) {
                    // При коде -3822 закрываем смену и повторяем открытие чека.

                    if (AtolService.this.driver.get_ResultCode() == -3822) {

                        // reportZ switches the device to mode 3, and openCheck selects mode 1
                        // again before reopening.
                        reportZ();

                        openCheck(1);

                    } else {

                        throw e;
                    }
                }



                // Writes the tax-system property on the open check before any position is
                // registered.
                setSystemOfTaxation();

                BigDecimal summ = new BigDecimal(0);

                // An empty CheckStrings array registers no positions and goes straight to payment.
                // A null array or a null Register entry throws NullPointerException, which the
                // outer catch reports through sendError.
                for (int i = 0 ; i < atol.CheckStrings.length; i++) {

                    Register register = atol.CheckStrings[i].Register;

                    double price = register.Price;
                    double quantity = register.Quantity;

                    double amount = register.Amount;

                    String name = register.Name;

                    int method = register.SignMethodCalculation;
                    int object = register.SignCalculationObject;

                    int tax = register.Tax;

                    // The position sum passed is the line's Amount exactly as supplied, not price
                    // times quantity. The object and method arguments are fixed at 1 and 4 for
                    // every line.
                    registrationFZ54(name, price, quantity, amount, tax, 1, 4);

                    summ = summ.add(new BigDecimal(price).multiply(new BigDecimal(quantity)));
                }

                // Cash is paid with close type 0 and non-cash with type 1. payment skips a zero
                // amount, so Cash 0 and NonCash 250 produce a single type-1 payment of 250.
                payment(atol.Cash, 0);
                payment(atol.NonCash, 1);

                // Slip content is printed while the check is still open, before closeCheck.
                nonfiscalCheck();

                closeCheck();

            } catch (Exception e) {

                sendError(e);

            } finally {

                // Runs on success and failure alike, so the driver is released after every sale
                // attempt.
                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Prints an X report after cancelling any open check; reportX selects mode 2 and report type 2
     * itself.
     */
    class XReportCheckPrint implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                setSystemOfTaxation();

                reportX();

                nonfiscalCheck();

                closeCheck();

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Same setup as the X report, but closes the shift with reportZ (mode 3, report type 1) and
     * then prints optional slip content.
     */
    class CloseShiftPrint implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                setSystemOfTaxation();

                reportZ();

                nonfiscalCheck();

                closeCheck();

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Deposits atol.Summ. It selects mode 1, loads the sum, prints optional slip content and then
     * issues CashIncome.
     */
    class CashIncome implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                if (AtolService.this.driver.put_Mode(1) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.SetMode() < 0) {

                    checkError();

                }

                // Summ is loaded before nonfiscalCheck. The slip helpers set only caption, wrap,
                // alignment and barcode properties, never Summ, so this value is still in place
                // when CashIncome runs.
                if (AtolService.this.driver.put_Summ(atol.Summ) < 0) {

                    checkError();

                }

                nonfiscalCheck();

                if (AtolService.this.driver.CashIncome() < 0) {

                    checkError();

                }

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Mirror of CashIncome that ends with CashOutcome, withdrawing atol.Summ with the same mode,
     * sum and slip steps in the same order.
     */
    class CashOutcome implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                if (AtolService.this.driver.put_Mode(1) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.SetMode() < 0) {

                    checkError();

                }

                if (AtolService.this.driver.put_Summ(atol.Summ) < 0) {

                    checkError();

                }

                nonfiscalCheck();

                if (AtolService.this.driver.CashOutcome() < 0) {

                    checkError();

                }

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Opens a session in mode 1 without opening a check or writing the tax-system property; slip
     * content is printed before OpenSession is issued.
     */
    class OpenSession implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                if (AtolService.this.driver.put_Mode(1) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.SetMode() < 0) {

                    checkError();

                }

                nonfiscalCheck();

                if (AtolService.this.driver.OpenSession() < 0) {

                    checkError();

                }

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Only opens the cash drawer. Unlike the other jobs it neither cancels an open check nor
     * changes the device mode.
     */
    class OpenDrawer implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                if (AtolService.this.driver.OpenDrawer() < 0) {

                    checkError();

                }

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Return check: the same steps as the sale, but it opens check type 2, with the same -3822
     * recovery through a Z report and one retry.
     */
    class Return implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                try {

                    openCheck(2);

                    AtolService.this.driver.put_OperationType(0);

                } catch (DriverException e) {
                    // При коде -3822 закрываем смену и повторяем открытие чека.

                    if (AtolService.this.driver.get_ResultCode() == -3822) {

                        reportZ();

                        openCheck(2);

                    } else {

                        throw e;
                    }
                }



                setSystemOfTaxation();

                BigDecimal summ = new BigDecimal(0);

                for (int i = 0 ; i < atol.CheckStrings.length; i++) {

                    Register register = atol.CheckStrings[i].Register;

                    double price = register.Price;
                    double quantity = register.Quantity;

                    String name = register.Name;

                    int method = register.SignMethodCalculation;
                    int object = register.SignCalculationObject;

                    int tax = register.Tax;

                    // Unlike the sale, the position sum is computed here as price times quantity;
                    // for example price 12.5 and quantity 3 give 37.5.
                    registrationFZ54(name, price, quantity, price * quantity, tax, 1, 4);

                    summ = summ.add(new BigDecimal(price).multiply(new BigDecimal(quantity)));
                }

                payment(atol.Cash, 0);
                payment(atol.NonCash, 1);

                nonfiscalCheck();

                closeCheck();

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }

        }
    }

    /**
     * Prints the footer in mode 2 and then every slipCheck entry as text. The entry type and the
     * AddNonfiscalCheck flag are not consulted here.
     */
    class PrintNonfiscalCheck implements Runnable {

        @Override
        public void run() {

            AtolService.this.driver = new Fptr();

            try {

                AtolService.this.driver.create(context);

                if (AtolService.this.driver.put_DeviceSettings(settings) < 0 ) {

                    checkError();

                }

                if (AtolService.this.driver.put_DeviceEnabled(true) < 0) {

                    checkError();

                }

                if (AtolService.this.driver.GetStatus() < 0) {

                    checkError();

                }

                try {

                    if (AtolService.this.driver.CancelCheck() < 0) {

                        checkError();

                    }

                } catch (DriverException e) {

                    int resultCode = AtolService.this.driver.get_ResultCode();

                    if (resultCode == -16 || resultCode == -3801) {

                        /* Эти коды не считаются ошибкой. */

                    } else {

                        throw e;

                    }
                }

                printFooter();

                // slipCheck must be non-null here, since there is no null check as in
                // nonfiscalCheck. A null array throws NullPointerException, which the catch below
                // reports through sendError.
                for (int i = 0; i < atol.slipCheck.length; i++) {

                    SlipCheck check = atol.slipCheck[i];

                    String text = check.text;

                    int alignment = check.alignment;

                    int warp = check.warp;

                    printText(text, alignment, warp);

                }

            } catch (Exception e) {

                sendError(e);

            } finally {

                AtolService.this.driver.destroy();

            }
        }
    }

    /**
     * Prints the optional slip attached to a job, in array order. It prints only when
     * AddNonfiscalCheck is true and slipCheck is non-null; otherwise it returns without touching
     * the driver.
     */
    private void nonfiscalCheck() throws DriverException {

        if (!atol.AddNonfiscalCheck || atol.slipCheck == null) {

            return;
        }

        for (int i = 0; i < atol.slipCheck.length; i++) {

            SlipCheck check = atol.slipCheck[i];

            // Entries whose type is neither "qr" nor "text" print nothing. A null type throws
            // NullPointerException from the string switch.
            switch (check.type) {

                case "qr":

                    int qrType = check.qrType;

                    String qrValue = check.qrValue;

                    // QR entries always use a scale of 10.0; the other barcode settings are fixed
                    // inside printBarcode.
                    printBarcode(qrType, qrValue, 10.0);

                    break;

                case "text":

                    String text = check.text;

                    int alignment = check.alignment;

                    int warp = check.warp;

                    printText(text, alignment, warp);

                    break;

            }

        }

    }

    /**
     * Turns the driver's current result code into an exception. If the code read back is zero or
     * positive, it returns without throwing and the caller carries on.
     */
    private void checkError() throws DriverException {

        int code = AtolService.this.driver.get_ResultCode();

        if (code < 0) {
            // Ошибка. Получаем её текстовое описание и показываем пользователю.
            String message = AtolService.this.driver.get_ResultDescription();

            String description = null;

            // Only code -6 adds the bad-parameter description, so code -6 with message M and
            // description D becomes "[-6] M (D)". Any other negative code, or -6 with a null
            // description, gives "[code] M".
            if (code == -6) {

                description = AtolService.this.driver.get_BadParamDescription();

            }

            if (description != null) {

                throw new DriverException(String.format("[%d] %s (%s)", code, message, description));

            } else {

                throw new DriverException(String.format("[%d] %s", code, message));
            }

        }

    }

    /**
     * Loads caption, wrap and alignment as driver properties and then issues PrintString. The
     * first negative result stops the sequence through checkError.
     */
    private void printText(String text, int alignment, int warp) throws DriverException {

        if (AtolService.this.driver.put_Caption(text) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_TextWrap(warp) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Alignment(alignment) < 0) {

            checkError();

        }

        if (AtolService.this.driver.PrintString() < 0) {

            checkError();

        }

    }

    /**
     * Shorthand that prints with alignment 1 and wrap 2.
     */
    private void printText(String text) throws DriverException {

        printText(text, 1, 2);
    }

    /**
     * Selects mode 1 and the given check type before OpenCheck; the sale passes 1 and the return
     * passes 2.
     */
    private void openCheck(int checkType) throws DriverException {

        if (AtolService.this.driver.put_Mode(1) < 0) {

            checkError();
        }

        if (AtolService.this.driver.SetMode() < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_CheckType(checkType) < 0) {

            checkError();

        }

        if (AtolService.this.driver.OpenCheck() < 0) {

            checkError();

        }
    }

    /**
     * Called last in the sale, return and report flows, after payments and slip content.
     */
    private void closeCheck() throws DriverException {

        if (AtolService.this.driver.CloseCheck() < 0) {

            checkError();

        }

    }

    private void registration(String name, double price, double quantity) throws DriverException {

        if (AtolService.this.driver.put_Quantity(quantity) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Price(price) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_TextWrap(1) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Name(name) < 0) {

            checkError();

        }

        if (AtolService.this.driver.Registration() < 0) {

            checkError();

        }

    }

    /**
     * Loads tax number, position sum, quantity, price, wrap 1, name, position type and payment
     * type, then calls Registration. The object argument goes to put_PositionType and method goes
     * to put_PositionPaymentType.
     */
    private void registrationFZ54(
            String name,
            double price,
            double quantity,
            double summ,
            int tax,
            int object,
            int method
    ) throws DriverException {

        if (AtolService.this.driver.put_TaxNumber(tax) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_PositionSum(summ) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Quantity(quantity) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Price(price) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_TextWrap(1) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Name(name) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_PositionType(object) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_PositionPaymentType(method) < 0) {

            checkError();

        }

        if (AtolService.this.driver.Registration() < 0) {

            checkError();

        }

    }

    /**
     * Adds one payment of the given close type to the open check, with the same
     * stop-on-first-error rule as the other helpers.
     */
    private void payment(double summ, int type) throws DriverException {

        // An exact zero skips the payment entirely; any other amount, including a negative one, is
        // passed to the driver unchanged.
        if (summ == 0) return;

        if (AtolService.this.driver.put_Summ(summ) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_TypeClose(type) < 0) {

            checkError();

        }

        if (AtolService.this.driver.Payment() < 0) {

            checkError();

        }

    }

    /**
     * Z report: mode 3 and report type 1. The sale and return flows also use it to recover from
     * -3822 before reopening the check.
     */
    private void reportZ() throws DriverException {

        if (AtolService.this.driver.put_Mode(3) < 0) {

            checkError();

        }

        if (AtolService.this.driver.SetMode() < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_ReportType(1) < 0) {

            checkError();

        }

        if (AtolService.this.driver.Report() < 0) {

            checkError();

        }

    }

    /**
     * X report: mode 2 and report type 2, each set before Report is called.
     */
    private void reportX() throws DriverException {

        if (AtolService.this.driver.put_Mode(2) < 0) {

            checkError();

        }

        if (AtolService.this.driver.SetMode() < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_ReportType(2) < 0) {

            checkError();

        }

        if (AtolService.this.driver.Report() < 0) {

            checkError();

        }

    }

    /**
     * Selects the same mode 2 as reportX, then prints the footer; the slip lines printed after it
     * run in that mode.
     */
    private void printFooter() throws DriverException {

        if (AtolService.this.driver.put_Mode(2) < 0) {

            checkError();

        }

        if (AtolService.this.driver.SetMode() < 0) {

            checkError();

        }

        if (AtolService.this.driver.PrintFooter() < 0) {

            checkError();

        }

    }

    /**
     * Configures and prints a barcode. Only type, value and scale come from the caller; alignment,
     * print type, correction, columns, rows and proportions are fixed values.
     */
    private void printBarcode(
            int type,
            String value,
            double scale) throws DriverException {

        if (AtolService.this.driver.put_Alignment(1) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodeType(type) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Barcode(value) < 0) {

            checkError();

        }

        // Type 4 gets height 0; every other type gets height 50.
        if (type == 4) {

            if (AtolService.this.driver.put_Height(0) < 0) {

                checkError();

            }

        } else {

            if (AtolService.this.driver.put_Height(50) < 0) {

                checkError();

            }

        }

        if (AtolService.this.driver.put_BarcodePrintType(2) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_PrintBarcodeText(false) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodeControlCode(true) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Scale(scale) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodeCorrection(0) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodeColumns(3) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodeRows(1) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodeProportions(50) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodeUseProportions(true) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodePackingMode(0) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_BarcodePixelProportions(300) < 0) {

            checkError();

        }

        if (AtolService.this.driver.PrintBarcode() < 0) {

            checkError();

        }

    }

    private void discount(
            double summ,
            int type,
            int destination) throws DriverException {

        if (AtolService.this.driver.put_Summ(summ) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_DiscountType(type) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Destination(destination) < 0) {

            checkError();

        }

        if (AtolService.this.driver.Discount() < 0) {

            checkError();

        }

    }

    private void charge(
            double summ,
            int type,
            int destination) throws DriverException {

        if (AtolService.this.driver.put_Summ(summ) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_DiscountType(type) < 0) {

            checkError();

        }

        if (AtolService.this.driver.put_Destination(destination) < 0) {

            checkError();

        }

        if (AtolService.this.driver.Charge() < 0) {

            checkError();

        }

    }

    /**
     * Writes fiscal property 1055 with property type 1 and taxVariant as a decimal string; for
     * example taxVariant 2 becomes "2". None of these four return codes is checked, so this step
     * never raises a DriverException.
     */
    private void setSystemOfTaxation() {

        AtolService.this.driver.put_FiscalPropertyNumber(1055);

        // В FiscalPropertyValue выставляем номер системы налогообложения.

        AtolService.this.driver.put_FiscalPropertyValue(String.valueOf(taxVariant));

        AtolService.this.driver.put_FiscalPropertyType(1);

        AtolService.this.driver.WriteFiscalProperty();

    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
     * doubled a second time; a null message becomes the text null via String.valueOf.
     */
    private void sendError(Exception e) {

        // Экранируем сообщение, чтобы оно не выходило за пределы JS-строки.
        String message = String.valueOf(e.getMessage())
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");

        // The message sits between single quotes in the call; for example it's, a newline and bad
        // arrive as it\'s\nbad, which keeps the string literal closed.
        webViewSender.sendResult("javascript:app.main.error('" + message + "')");

    }

    /**
     * Checked exception carrying the formatted driver error; it is private, so it is only thrown
     * and caught inside this class.
     */
    private static class DriverException extends Exception {

        public DriverException(String s) {

            super(s);
        }

    }
}

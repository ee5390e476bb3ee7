/*
 * Turns the Command string of an atol print request into one AtolService call; both objects come
 * from the same print data. An unknown command does nothing.
 */
package pro.renbevia.module.fiscal.atol.atol9;

import pro.renbevia.model.requestDataObjects.fprinter.FPrinterAtol;

public class AtolComandAdapter {

    private FPrinterAtol atol;
    private AtolService atolService;

    public AtolComandAdapter(FPrintData printData) {
        atol = printData.getFPrinterAtol();
        atolService = new AtolService(printData);
    }

    public void print()
    {
        // A null Command makes this String switch throw NullPointerException.
        switch(atol.Command)
        {
            case "RegisterCheck":
                atolService.sellCheckPrint();
                break;
            case "Return":
                atolService.returns();
                break;
            case "CloseShift":
                atolService.closeShiftPrint();
                break;
            // ZReport and CloseShift both call closeShiftPrint, so they print the same thing.
            case "ZReport":
                atolService.closeShiftPrint();
                break;
            case "PrintNonfiscalCheck":
                atolService.printNonfiscalCheck();
                break;
            case "XReport":
                atolService.xReportCheckPrint();
                break;
            case "OpenSession":
                atolService.openSession();
                break;
            case "OpenDrawer":
                atolService.openDrawer();
                break;
            case "CashIncome":
                atolService.cashIncome();
                break;
            case "CashOutcome":
                atolService.cashOutcome();
                break;
        }
    }

}

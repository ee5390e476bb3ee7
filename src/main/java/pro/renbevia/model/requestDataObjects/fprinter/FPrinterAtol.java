/*
 * Fiscal printer job: a command, totals split into Cash and NonCash, device Settings, check lines
 * and optional slip lines.
 */
package pro.renbevia.model.requestDataObjects.fprinter;

public class FPrinterAtol {
    public String Command;
    public double Summ;
    public double Cash;
    public double NonCash;
    public Settings Settings;
    public CheckStrings[] CheckStrings;
    public int TaxVariant;
    public boolean AddNonfiscalCheck;
    public SlipCheck[] slipCheck;
}

/*
 * One check line: a tax code, name, price, quantity, amount and two int sign codes.
 */
package pro.renbevia.model.requestDataObjects.fprinter;

public class Register {
    public int Tax;
    public String Name;
    public double Price;
    public double Quantity;
    public double Amount;
    public int SignCalculationObject;
    public int SignMethodCalculation;
}

/*
 * Three doubles that Gson matches on their field names, each 0.0 when absent.
 */
package pro.renbevia.widgets.model.statistic.week;

public class Fri {
  public double cenain;
  public double zazor;
  public double cenaout;
}

/*
 * Per-hour record of five doubles, each 0.0 until assigned.
 */
package pro.renbevia.widgets.model.statistic.day;

public class Hour {
  public double kolvo,  count, zazor, cenain, cenaout;

}

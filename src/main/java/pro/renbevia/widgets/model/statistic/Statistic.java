/*
 * Gson target for a statistics response: status, an hourly breakdown under the "time" key and a
 * weekly breakdown under the "week" key, plus a set of totals.
 */
package pro.renbevia.widgets.model.statistic;

import com.google.gson.annotations.SerializedName;

import pro.renbevia.widgets.model.statistic.day.Time;
import pro.renbevia.widgets.model.statistic.week.Week;

public class Statistic {


  @SerializedName("status")
  public String status;
  @SerializedName("time")
  public Time time;
  @SerializedName("week")
  public Week week;


  public String prihod_cash;
  public int check;
  public double average;
  public double kassa_cash;
  public double rashod_cash;
  public double rashod_ing;
  public double incasation_cash;
  public double summ;
  public double visa;
  public String valutaicon;
  public double skladsumm;
}

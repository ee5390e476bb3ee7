/*
 * Gson target for the weekly breakdown: capitalised keys "Mon" through "Sun" map to seven per-day
 * objects with the same three doubles. Keys are case-sensitive, so a lowercase "mon" key leaves
 * mon null.
 */
package pro.renbevia.widgets.model.statistic.week;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Week {
  @SerializedName("Mon")
  @Expose
  public Mon mon;
  @SerializedName("Tue")
  @Expose
  public Tue tue;
  @SerializedName("Wed")
  @Expose
  public Wed wed;
  @SerializedName("Thu")
  @Expose
  public Thu thu;
  @SerializedName("Fri")
  @Expose
  public Fri fri;
  @SerializedName("Sat")
  @Expose
  public Sat sat;
  @SerializedName("Sun")
  @Expose
  public Sun sun;

}

/*
 * Same three doubles as the other day classes; field order differs but does not affect Gson's
 * name-based matching.
 */
package pro.renbevia.widgets.model.statistic.week;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Sun {
  @SerializedName("cenain")
  @Expose
  public double cenain;
  @SerializedName("cenaout")
  @Expose
  public double cenaout;
  @SerializedName("zazor")
  @Expose
  public double zazor;
}

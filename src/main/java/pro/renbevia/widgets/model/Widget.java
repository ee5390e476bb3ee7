/*
 * Mutable bean holding a widget's selection: an integer period, a point string and a seller
 * string, each paired with an optional display title. Three constructors cover no values, the
 * three raw values, or the values plus their titles. Getters and setters read and write each field
 * directly, with no validation or defaulting.
 */
package pro.renbevia.widgets.model;

public class Widget {
  private int period;
  private String point;
  private String seller;
  private String periodTitle;
  private String pointTitle;
  private String sellerTitle;

  /**
   * Leaves period at 0 and all five strings null, to be filled through the setters.
   */
  public Widget() {

  }

  /**
   * The three title fields stay null here until set through their setters.
   */
  public Widget(int period, String point, String seller) {
    this.period = period;
    this.point = point;
    this.seller = seller;
  }

  public Widget(int period, String point, String seller, String periodTitle, String pointTitle, String sellerTitle) {
    this.period = period;
    this.point = point;
    this.seller = seller;
    this.periodTitle = periodTitle;
    this.pointTitle = pointTitle;
    this.sellerTitle = sellerTitle;
  }

  public int getPeriod() {
    return period;
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  public String getPoint() {
    return point;
  }

  public void setPoint(String point) {
    this.point = point;
  }

  public String getSeller() {
    return seller;
  }

  public void setSeller(String seller) {
    this.seller = seller;
  }

  public String getPeriodTitle() {
    return periodTitle;
  }

  public void setPeriodTitle(String periodTitle) {
    this.periodTitle = periodTitle;
  }

  public String getPointTitle() {
    return pointTitle;
  }

  public void setPointTitle(String pointTitle) {
    this.pointTitle = pointTitle;
  }

  public String getSellerTitle() {
    return sellerTitle;
  }

  public void setSellerTitle(String sellerTitle) {
    this.sellerTitle = sellerTitle;
  }
}

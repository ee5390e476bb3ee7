/*
 * Plain data holder of string fields, kept in lists by Change; id, date, datec, time, timec and
 * sklad start as empty strings, while the other fields start null until assigned.
 */
package pro.renbevia.widgets.model.Change;

public class Product {
  public String id = "";
  public String date = "";
  public String datec = "";
  public String time = "";
  public String timec = "";
  public String sklad = "";
  public String sklad2;
  public String zebra;
  public String userc;

  public String usero;
  public String cash;
  public String terminal;
  public String istext;
  public String current;
}

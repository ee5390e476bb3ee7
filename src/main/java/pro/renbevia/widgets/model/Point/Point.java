/*
 * Plain data holder pairing a status string with a list of Warehouse entries.
 */
package pro.renbevia.widgets.model.Point;

import java.util.List;

public class Point {
  public String status;
  public List<Warehouse> warehouse;
}

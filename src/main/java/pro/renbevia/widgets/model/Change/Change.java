/*
 * Plain data holder pairing a status string with a list of Product entries from this package.
 */
package pro.renbevia.widgets.model.Change;

import java.util.List;

public class Change {
  public String status;
  public List<Product> products;
}

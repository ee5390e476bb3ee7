/*
 * Plain data holder pairing a status string with a list of Seller-package Product entries, which
 * compare by user_id.
 */
package pro.renbevia.widgets.model.Seller;

import java.util.List;

public class Seller {

  public String  status;
  public List<Product> products;
}

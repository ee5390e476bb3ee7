/*
 * Plain data holder of user-related string fields, kept in lists by Seller, whose identity for
 * equality and hashing is user_id alone.
 */
package pro.renbevia.widgets.model.Seller;

public class Product {

  public String user_id;
  public String user_name;
  public String user_dir;
  public String user_vatin;
  public String user_status;
  public String user_login;
  public String user_pin;
  public String user_zebra;
  public String user_phone;
  public String user_base;

  public Product() {
  }

  /**
   * Fills only user_id and user_name; every other field stays null.
   */
  public Product(String id, String name) {
    this.user_id = id;
    this.user_name = name;
  }

  /**
   * Two instances with the same user_id but different names or other fields compare equal; user_id
   * must be non-null here, since it is dereferenced.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Product product = (Product) o;

    return user_id.equals(product.user_id);
  }

  /**
   * Hashes user_id only, matching equals, so it also requires a non-null user_id.
   */
  @Override
  public int hashCode() {
    return user_id.hashCode();
  }
}

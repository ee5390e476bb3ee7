package pro.renbevia.widgets.model.Point;

/**
 * One point (warehouse) of the server's skladselect list: {"id": "...", "title": "..."}.
 */
public class Warehouse {

  public String id;
  public String title;

  public Warehouse() {
  }

  public Warehouse(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /**
   * Equality and hashCode use only id, so a Warehouse built from a saved id finds its entry in the
   * loaded list. id must be non-null first.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Warehouse warehouse = (Warehouse) o;

    return id.equals(warehouse.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}

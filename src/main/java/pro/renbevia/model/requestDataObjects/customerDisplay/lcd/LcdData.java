/*
 * Text fields for a customer LCD screen.
 */
package pro.renbevia.model.requestDataObjects.customerDisplay.lcd;

public class LcdData {
    private String orderStatus;
    private String product;
    private String count;
    private String weight;
    private String unit;
    private String price;
    private String sum;
    private String change;

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getProduct() {
        return product;
    }

    public String getCount() {
        return count;
    }

    public String getWeight() {
        return weight;
    }

    public String getUnit() {
        return unit;
    }

    public String getPrice() {
        // A null or empty price becomes "0". For example, a price of "" returns "0", but " " (one
        // space) is returned unchanged because only exact emptiness is checked.
        if (price == null || price.equals("")) {
            return "0";
        }
        return price;
    }

    /**
     * Same fallback as price: null or "" gives "0", anything else is returned as stored.
     */
    public String getSum() {
        if (sum == null || sum.equals("")) {
            return "0";
        }
        return sum;
    }

    /**
     * Same fallback for change. The other getters have no fallback and may return null.
     */
    public String getChange() {
        if (change == null || change.equals("")) {
            return "0";
        }
        return change;
    }
}

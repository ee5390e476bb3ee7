/*
 * Turns one JSON request for the fiscal printer into an ordered list of command frames built by
 * MiniFPUtils. It builds the frames but does not send them. processJson parses the request with
 * Gson and picks a handler by its type. Every handler except the non-fiscal one starts with the
 * two cashier frames. Sales and returns then open the drawer and a check, add products with any
 * discount or markup, add payments and end with a status request. Money goes out in hundredths and
 * quantities in thousandths, and an unknown type or any exception gives an empty list.
 */
package pro.renbevia.module.fiscal.miniFP.oldVersion;

import com.google.gson.Gson;

import java.util.ArrayList;

import pro.renbevia.module.fiscal.miniFP.model.JsonObject;

public class MiniFP {

    private Gson gson;
    private MiniFPUtils miniFPUtils;

    public MiniFP() {
        gson = new Gson();
        miniFPUtils = new MiniFPUtils();
    }

    /**
     * Both "closeShift" and "reportZ" build the same Z report frames. A null type makes the String
     * switch throw NullPointerException. That exception, and any other thrown while parsing or
     * building, is caught here, so the caller gets an empty list and has nothing to send.
     */
    public ArrayList<byte[]> processJson(String json) {
        try {
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            switch (jsonObject.type) {
                case "sell":
                    return this.sell(jsonObject);
                case "sellReturn":
                    return this.sellReturn(jsonObject);
                case "reportX":
                    return this.reportX(jsonObject);
                case "reportX3":
                    return this.reportX3(jsonObject);
                case "reportZ":
                    return this.reportZ(jsonObject);
                case "closeShift":
                    return this.reportZ(jsonObject);
                case "cashIn":
                    return this.cashIncome(jsonObject);
                case "cashOut":
                    return this.cashOutcome(jsonObject);
                case "nonFiscal":
                    return this.nonFiscalCheck(jsonObject);
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return new ArrayList<byte[]>();
    }

    /**
     * Builds two frames in a fixed order: the first registers the cashier id with its pass, and
     * the second sets the name for that same id. Each handler copies this list, so these two
     * frames always come first.
     */
    private ArrayList<byte[]> registerCashier(JsonObject jsonObject) {
        ArrayList<byte[]> cashierPass = new ArrayList<>();
        int id = jsonObject.operator.id;
        int pass = jsonObject.operator.pass;
        String name = jsonObject.operator.name;
        cashierPass.add(miniFPUtils.registerCashier(id, pass));
        cashierPass.add(miniFPUtils.setCashierName(name, id));
        return cashierPass;
    }

    private ArrayList<byte[]> sell(JsonObject jsonObject) {
        ArrayList<byte[]> sellList = new ArrayList(this.registerCashier(jsonObject));
        sellList.add(miniFPUtils.openCashDrawer());
        sellList.add(miniFPUtils.openSellCheck());
        for (int i = 0; i < jsonObject.items.length; i++) {
            int code = jsonObject.items[i].code;
            int tax = jsonObject.items[i].tax;
            // if_tax is true whenever unit is non-null, whatever its value.
            boolean if_tax = jsonObject.items[i].unit != null;
            // Price is sent in hundredths, rounded to the nearest cent: 12.34 gives 1234 and 0.29
            // gives 29.
            int price = (int) Math.round(jsonObject.items[i].price * 100.0);
            String name = jsonObject.items[i].name;
            double count = jsonObject.items[i].quantity;
            // The quantity goes out in thousandths, so 1.5 gives 1500. count keeps the raw value
            // for the amount check below.
            int count_int = (int) Math.round(jsonObject.items[i].quantity * 1000.0);
            long price_reg = 0L;
            switch (jsonObject.items[i].type) {
                case "position":
                    // a product code already used earlier in this check is registered only once
                    if (!this.isCodesMatched(jsonObject, i)) {
                        sellList.add(miniFPUtils.registerProduct(code, tax,
                                if_tax, price, price_reg, name, count_int));
                    }
                    sellList.add(miniFPUtils.addProduct(code, count_int, price));
                    // When isDiscountMarkup is set, an explicit discount wins over a markup, and
                    // if neither is set no extra frame is added. The first discount() argument is
                    // true for a discount and false for a markup, with the value in hundredths:
                    // 0.50 gives 50.
                    if (jsonObject.items[i].isDiscountMarkup) {
                        if (jsonObject.items[i].discount != null) {
                            long discount_sum1 = Math.round(jsonObject.items[i].discount * 100.0);
                            sellList.add(miniFPUtils.discount(true, true, false, discount_sum1));
                        } else if (jsonObject.items[i].markup != null) {
                            long discount_sum1 = Math.round(jsonObject.items[i].markup * 100.0);
                            sellList.add(miniFPUtils.discount(false, true, false, discount_sum1));
                        }
                    } else {
                        // difference between price * quantity and the given amount goes as discount or markup
                        double amount = (int) Math.round(jsonObject.items[i].amount * 100.0);
                        double amountTmp = price;
                        amountTmp = amountTmp * count;
                        // For example, price 1.99 gives 199 and quantity 3 gives 597. An amount of
                        // 5.90 gives 590, which sends a discount of 7 with the first argument
                        // true. An amount of 6.00 would instead send a markup of 3 with false.
                        if (Math.round(amountTmp) != amount) {
                            boolean isAmount = false;
                            long discount_sum;
                            if (Math.round(amountTmp) > amount) {
                                isAmount = true;
                                discount_sum = (long) (Math.round(amountTmp) - amount);
                            } else {
                                discount_sum = (long) (amount - Math.round(amountTmp));
                            }
                            sellList.add(miniFPUtils.discount(isAmount, true, false, discount_sum));
                        }
                    }
                    break;
                // Text lines in a check are printed without padding. Alignment is applied only in
                // nonFiscalCheck.
                case "text":
                    String text = jsonObject.items[i].text;
                    String alignment = jsonObject.items[i].alignment;
                    sellList.add(miniFPUtils.printComment(text));
                    break;
            }
        }

        for (int i = 0; i < jsonObject.payments.length; i++) {
            // "electronically" maps to payment type 2, and any other payment type maps to 0.
            int type = jsonObject.payments[i].type.equals("electronically") ? 2 : 0;
            long temp = Math.round(jsonObject.payments[i].sum * 100.0);
            // Only the first payment carries its sum, so every later payment is sent with 0. The
            // third argument is always -1.
            temp = i > 0 ? 0L : temp;
            sellList.add(miniFPUtils.payment(type, temp, -1L));
        }
        // The status request closes the list. MiniFPTcpIpAdapter reads the check number from the
        // GET_STATUS reply.
        sellList.add(miniFPUtils.getStatus(true));
        return sellList;
    }

    /**
     * Builds the same frame sequence as sell, except that it opens a return check instead of a
     * sell check.
     */
    private ArrayList<byte[]> sellReturn(JsonObject jsonObject) {
        ArrayList<byte[]> sellReturnList = new ArrayList(this.registerCashier(jsonObject));
        sellReturnList.add(miniFPUtils.openCashDrawer());
        sellReturnList.add(miniFPUtils.openReturnCheck());
        for (int i = 0; i < jsonObject.items.length; i++) {
            int code = jsonObject.items[i].code;
            int tax = jsonObject.items[i].tax;
            boolean if_tax = jsonObject.items[i].unit != null;
            int price = (int) Math.round(jsonObject.items[i].price * 100.0);
            String name = jsonObject.items[i].name;
            double count = jsonObject.items[i].quantity;
            int count_int = (int) Math.round(jsonObject.items[i].quantity * 1000.0);
            long price_reg = 0L;
            switch (jsonObject.items[i].type) {
                case "position":
                    if (!this.isCodesMatched(jsonObject, i)) {
                        sellReturnList.add(miniFPUtils.registerProduct(code, tax,
                                if_tax, price, price_reg, name, count_int));
                    }
                    sellReturnList.add(miniFPUtils.addProduct(code, count_int, price));
                    if (jsonObject.items[i].isDiscountMarkup) {
                        if (jsonObject.items[i].discount != null) {
                            long discount_sum1 = Math.round(jsonObject.items[i].discount * 100.0);
                            sellReturnList.add(miniFPUtils.discount(true, true, false, discount_sum1));
                        } else if (jsonObject.items[i].markup != null) {
                            long discount_sum1 = Math.round(jsonObject.items[i].markup * 100.0);
                            sellReturnList.add(miniFPUtils.discount(false, true, false, discount_sum1));
                        }
                    } else {
                        double amount = (int) Math.round(jsonObject.items[i].amount * 100.0);
                        double amountTmp = price;
                        amountTmp = amountTmp * count;
                        if (Math.round(amountTmp) != amount) {
                            boolean isAmount = false;
                            long discount_sum;
                            if (Math.round(amountTmp) > amount) {
                                isAmount = true;
                                discount_sum = (long) (Math.round(amountTmp) - amount);
                            } else {
                                discount_sum = (long) (amount - Math.round(amountTmp));
                            }
                            sellReturnList.add(miniFPUtils.discount(isAmount, true, false, discount_sum));
                        }
                    }
                    break;
                case "text":
                    String text = jsonObject.items[i].text;
                    String alignment = jsonObject.items[i].alignment;
                    sellReturnList.add(miniFPUtils.printComment(text));
                    break;
            }
        }

        for (int i = 0; i < jsonObject.payments.length; i++) {
            int type = jsonObject.payments[i].type.equals("electronically") ? 2 : 0;
            long temp = Math.round(jsonObject.payments[i].sum * 100.0);
            temp = i > 0 ? 0L : temp;
            sellReturnList.add(miniFPUtils.payment(type, temp, -1L));
        }
        sellReturnList.add(miniFPUtils.getStatus(true));
        return sellReturnList;
    }

    /**
     * Builds no drawer or check frames: just the cashier frames and one X report frame with
     * argument 0. reportX3 and reportZ follow the same pattern.
     */
    private ArrayList<byte[]> reportX(JsonObject jsonObject) {
        ArrayList<byte[]> sellReportX = new ArrayList(this.registerCashier(jsonObject));
        sellReportX.add(miniFPUtils.pirntX(0));
        return sellReportX;
    }

    private ArrayList<byte[]> reportX3(JsonObject jsonObject) {
        ArrayList<byte[]> sellReportX3 = new ArrayList(this.registerCashier(jsonObject));
        sellReportX3.add(miniFPUtils.pirntX3(0));
        return sellReportX3;
    }

    private ArrayList<byte[]> reportZ(JsonObject jsonObject) {
        ArrayList<byte[]> sellReportZ = new ArrayList(this.registerCashier(jsonObject));
        sellReportZ.add(miniFPUtils.pirntZ(0));
        return sellReportZ;
    }

    /**
     * Opens the drawer first, then sends the sum in hundredths, so 150.25 gives 15025.
     */
    private ArrayList<byte[]> cashIncome(JsonObject jsonObject) {
        ArrayList<byte[]> sellCashIncome = new ArrayList(this.registerCashier(jsonObject));
        sellCashIncome.add(miniFPUtils.openCashDrawer());
        long sum = Math.round(jsonObject.cashSum * 100.0);
        sellCashIncome.add(miniFPUtils.cashIncome(sum));
        return sellCashIncome;
    }

    /**
     * Follows the same steps as cashIncome, but builds the cash-out frame.
     */
    private ArrayList<byte[]> cashOutcome(JsonObject jsonObject) {
        ArrayList<byte[]> sellCashOutcome = new ArrayList(this.registerCashier(jsonObject));
        sellCashOutcome.add(miniFPUtils.openCashDrawer());
        long sum = Math.round(jsonObject.cashSum * 100.0);
        sellCashOutcome.add(miniFPUtils.cashOutcome(sum));
        return sellCashOutcome;
    }

    /**
     * Adds no cashier registration and opens no check. Only "text" items become frames and all
     * other items are skipped, so a request with no text items gives an empty list.
     */
    private ArrayList<byte[]> nonFiscalCheck(JsonObject jsonObject) {
        ArrayList<byte[]> sellNonFiscal = new ArrayList();
        for (int i = 0; i < jsonObject.items.length; i++) {
            String type = jsonObject.items[i].type;
            if (type.equals("text")) {
                String text = jsonObject.items[i].text;
                String alignment = jsonObject.items[i].alignment;
                sellNonFiscal.add(this.getCommentString(text, alignment));
            }
        }
        return sellNonFiscal;
    }

    private ArrayList<byte[]> print111(JsonObject jsonObject) {
        ArrayList<byte[]> sellCashOutcome = new ArrayList();
        int number = jsonObject.checkNumb;
        sellCashOutcome.add(miniFPUtils.print111(0, number));
        return sellCashOutcome;
    }

    // pads the text with spaces for a 22 character line
    private byte[] getCommentString(String text, String alignment) {
        // Pads the text for center alignment: a 10-character text gets (22 - 10) / 2 = 6 leading
        // spaces. Right alignment gives it 12. Text of 22 or more characters gets no padding,
        // because the count is zero or negative. A null alignment throws NullPointerException,
        // which processJson turns into an empty list.
        switch (alignment) {
            case "center":
                int spacesCount = (22 - text.length()) / 2;
                StringBuilder whiteSpace = new StringBuilder();
                for (int i = 0; i < spacesCount; i++) {
                    whiteSpace.append(" ");
                }
                text = whiteSpace + text;
                return miniFPUtils.printComment(text);

            case "right":
                spacesCount = 22 - text.length();
                whiteSpace = new StringBuilder();
                for (int i = 0; i < spacesCount; i++) {
                    whiteSpace.append(" ");
                }
                text = whiteSpace + text;
                return miniFPUtils.printComment(text);

            default:
                return miniFPUtils.printComment(text);
        }
    }

    /**
     * Returns true when any earlier item of any type, text items included, has the same code. The
     * first item always returns false.
     */
    private boolean isCodesMatched(JsonObject jsonObject, int current) {
        if (current <= 0) {
            return false;
        }
        int code = jsonObject.items[current].code;
        for (int i = 0; i < current; i++) {
            if (code == jsonObject.items[i].code) {
                return true;
            }
        }
        return false;
    }

}

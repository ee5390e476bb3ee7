/*
 * Gson target for the Innovate part of a front-end request. command selects the operation in
 * InnovateCommand, and the other fields are read depending on it: items for sell, sellReturn and
 * nonFiscal checks, cashSum for cash in and out. toString is for logging and prints the nested
 * arrays through Arrays.toString.
 */
package pro.renbevia.module.fiscal.innovative.data;

import java.util.Arrays;

public class InnovateData {
    public String command;
    public Payment[] payments;
    /**
     * The only field used by the cashIn and cashOut commands.
     */
    public float cashSum;
    /**
     * The whole InnovateData is passed to ServiceInnovate for sell, sellReturn and nonFiscal, so
     * items, payments and operatorData all travel together.
     */
    public Item[] items;
    public OperatorData operatorData;

    @Override
    public String toString() {
        return "InnovateData{" +
                "cashSum=" + cashSum +
                ", command='" + command + '\'' +
                ", items=" + Arrays.toString(items) +
                ", operatorData=" + operatorData +
                ", payments=" + Arrays.toString(payments) +
                '}';
    }

    public class Payment {
        public String type;
        public long rrn;
        public double sum;
    }

    public class Item {
        public String type;
        public int code;
        public String name;
        public int tax;
        public String unit;
        public String uktzed;
        public String barcode;
        public double quantity;
        /**
         * Held as a String, unlike quantity and discountOrAllowance, so it reaches the printer
         * service as the front end sent it.
         */
        public String price;
        public String text; //текст для не фискального типа чека
        public String alignment;//- выравнивание текста сервисной строки
        public double discountOrAllowance;

        @Override
        public String toString() {
            return "Item{" +
                    "type='" + type + '\'' +
                    ", code=" + code +
                    ", name='" + name + '\'' +
                    ", tax=" + tax +
                    ", unit='" + unit + '\'' +
                    ", uktzed='" + uktzed + '\'' +
                    ", barcode='" + barcode + '\'' +
                    ", quantity=" + quantity +
                    ", price='" + price + '\'' +
                    ", discountOrAllowance=" + discountOrAllowance +
                    '}';
        }
    }

    /**
     * Operator and cash box details sent with the request; toString prints the password field as
     * written.
     */
    public class OperatorData {
        public int operatorNumber;
        public String password;
        public String name;
        public int numberCashbox;

        @Override
        public String toString() {
            return "OperatorData{" +
                    "operatorNumber=" + operatorNumber +
                    ", password='" + password + '\'' +
                    ", name='" + name + '\'' +
                    ", numberCashbox=" + numberCashbox +
                    '}';
        }
    }
}

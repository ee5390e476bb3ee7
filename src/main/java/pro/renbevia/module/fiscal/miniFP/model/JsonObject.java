/*
 * Gson fills this tree from the request's jsonObjectData, and MiniFPNewProtocol reads it to choose
 * a frame sequence and build each frame. Nested classes hold the operator, check lines, excise
 * stamps, discount and payments. Only Payment and the root override toString, so the other nested
 * objects print in Object's default form.
 */
package pro.renbevia.module.fiscal.miniFP.model;

import java.util.Arrays;

public class JsonObject {
	/**
	 * Selects the builder in processJson, such as sell, reportZ or cashIn.
	 */
	public String type;

	public long rrn;
	public float cashSum;

	public Operator operator;
	public Item[] items;
	public Discount discount;
	public Payment[] payments;
	public int checkNumb;

	@Override
	public String toString() {
		return "JsonObject{" +
				"type='" + type + '\'' +
				", rrn=" + rrn +
				", cashSum=" + cashSum +
				", operator=" + operator +
				", items=" + Arrays.toString(items) +
				", discount=" + discount +
				", payments=" + Arrays.toString(payments) +
				", checkNumb=" + checkNumb +
				'}';
	}

	public class Operator {
		public String name;
		public int pass;
		public int id;
	}

	public class Item {
		public int tax;
		public int code;
		public String name;
		public String barcode;
		public double price;
		public double quantity;
		public String uktzed;
		public double amount;
		public String type;
		public String text;
		public String alignment;
		/**
		 * Boxed so that a missing value stays null; sell checks discount before markup.
		 */
		public Double markup, discount;
		public boolean isDiscountMarkup;
		/**
		 * Any non-null value sets the flag passed to registerProduct.
		 */
		public String unit;
		public Excise[] excise;
	}

	public class Excise {
		public String stamp;
	}

	public class Discount {
		public String type;
		public double discount;
	}

	public class Payment {
		/**
		 * "electronically" builds a card frame and "cash" builds a cash frame.
		 */
		public String type;
		public double sum;
		public long rrn;
		public String bankName;
		public String paymentSystem;
		public String numberTerminal;
		public String authorizationCode;
		public String numberCard;

		@Override
		public String toString() {
			return "Payment{" +
					"type='" + type + '\'' +
					", sum=" + sum +
					", rrn=" + rrn +
					", bankName='" + bankName + '\'' +
					", paymentSystem='" + paymentSystem + '\'' +
					", numberTerminal='" + numberTerminal + '\'' +
					", authorizationCode='" + authorizationCode + '\'' +
					", numberCard='" + numberCard + '\'' +
					'}';
		}
	}
}

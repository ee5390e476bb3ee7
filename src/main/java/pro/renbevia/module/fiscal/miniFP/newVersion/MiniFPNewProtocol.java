/*
 * Turns one JSON request into the ordered list of byte frames to send to the fiscal device,
 * building each frame with a MiniFPUtilsNew call. processJson parses the request with Gson, takes
 * its jsonObjectData and dispatches on its type to one builder; the order of the list is the send
 * order. Every builder except nonFiscalCheck starts with the cashier registration frames. Any
 * exception, or a type that no case matches, yields an empty list.
 */
package pro.renbevia.module.fiscal.miniFP.newVersion;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import pro.renbevia.model.requestDataObjects.fiscalPayment.FiscalPaymentRequest;
import pro.renbevia.module.fiscal.miniFP.model.JsonObject;

public class MiniFPNewProtocol {

	/**
	 * One Gson instance and one frame builder are created per instance and reused by every call.
	 */
	private Gson gson;
	private MiniFPUtilsNew miniFPUtils;

	public MiniFPNewProtocol() {
		gson = new Gson();
		miniFPUtils = new MiniFPUtilsNew();
	}

	/**
	 * A null jsonObjectData, type, operator, items or payments throws inside the switch or a
	 * builder. The catch only prints the trace, so processJson returns an empty list, the same
	 * result as for an unknown type.
	 */
	public ArrayList<byte[]> processJson(String jsonData) {
		try {
			FiscalPaymentRequest fiscalPaymentRequest = gson.fromJson(jsonData, FiscalPaymentRequest.class);
			JsonObject command = fiscalPaymentRequest.jsonObjectData;

			switch (command.type) {
				case "sell":
					return sell(command);

				case "sellReturn":
					return sellReturn(command);

				case "reportX":
					return reportX(command);

				case "reportX3":
					return reportX3(command);

				case "reportZ":
					return reportZ(command);

				case "closeShift":
					// closeShift sends exactly the same frames as reportZ.
					return reportZ(command);

				case "cashIn":
					return cashIncome(command);

				case "cashOut":
					return cashOutcome(command);

				case "nonFiscal":
					return nonFiscalCheck(command);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Builds two frames in this order: register the operator id with its password, then attach the
	 * name to that same id.
	 */
	private ArrayList<byte[]> registerCashier(JsonObject command) {
		ArrayList<byte[]> commands = new ArrayList<>();

		int id = command.operator.id;
		int pass = command.operator.pass;
		String cashierName = command.operator.name;

		commands.add(miniFPUtils.registerCashier(id, pass));
		commands.add(miniFPUtils.setCashierName(cashierName, id));

		return commands;
	}

	/**
	 * Frame order for a sale: cashier registration, open drawer, open sale check, the per-item
	 * frames, one frame per payment, and finally a status request.
	 */
	private ArrayList<byte[]> sell(JsonObject command) throws UnsupportedEncodingException {
		ArrayList<byte[]> commands = new ArrayList<>();
		commands.addAll(registerCashier(command));


		commands.add(miniFPUtils.openCashDrawer());

		commands.add(miniFPUtils.openSellCheck());

		for (int i = 0; i < command.items.length; i++) {
			int productCode = command.items[i].code;
			int tax = command.items[i].tax;
			// Any non-null unit sets this flag, whatever its text.
			boolean fromEnd = command.items[i].unit != null;
			// Price is converted to cents, rounded to the nearest cent, e.g. 12.34 becomes 1234.
			int productPice = (int) Math.round(command.items[i].price * 100.0);
			String barCode = command.items[i].barcode;
			String productName = command.items[i].name;
			String uktz = command.items[i].uktzed == null ? "" : command.items[i].uktzed;
			System.out.println("uktz = " + uktz);
			double amount = command.items[i].quantity;
			// Quantity is sent in thousandths, e.g. 1.5 becomes 1500.
			int count = (int) Math.round(command.items[i].quantity * 1000.0);

			// Item types other than position and text add no frames.
			switch (command.items[i].type) {
				case "position":
					// a product code is registered only on its first occurrence in the check
					if (!isCodesMatched(command, i))
						commands.add(miniFPUtils.registerProduct(productCode, tax, fromEnd, productPice, barCode, productName, count, uktz));
					// addProduct is sent for every occurrence, so a repeated code is added again
					// with this item's count and price.
					commands.add(miniFPUtils.addProduct(productCode, count, productPice));

					// Each non-empty stamp becomes its own frame right after its product.
					if (command.items[i].excise != null) {
						for (JsonObject.Excise excise : command.items[i].excise) {

							if (!excise.stamp.isEmpty() ) {
								commands.add(miniFPUtils.setExciseStamp(excise.stamp));
							}
						}
					}


					// With the flag set, discount wins over markup when both are present. If
					// neither is set, no frame is added.
					if (command.items[i].isDiscountMarkup) {
						if (command.items[i].discount != null) {
							long sumInCents = Math.round(command.items[i].discount * 100.0);
							commands.add(miniFPUtils.discount(true, true, false, sumInCents));
						} else if (command.items[i].markup != null) {
							long sumInCents = Math.round(command.items[i].markup * 100.0);
							commands.add(miniFPUtils.discount(false, true, false, sumInCents));
						}
					} else {
						// Without the flag, the line amount is compared in cents with price times
						// quantity. Example: price 10.00 gives 1000, and quantity 3 gives 3000; an
						// amount of 29.50 gives 2950. Since 3000 exceeds 2950, isMarkup is true
						// and 50 is sent. Equal totals add no frame.
						double commonAmount = (int) Math.round(command.items[i].amount * 100.0);
						if (Math.round(productPice * amount) != commonAmount) {
							boolean isMarkup;

							double productAmount = productPice * amount;
							double checkByCommand = (int) Math.round(command.items[i].amount * 100.0);

							isMarkup = Math.round(productAmount) > checkByCommand;

							long sumInCents;

							if (isMarkup) {
								sumInCents = (long) (Math.round(productAmount) - checkByCommand);
							} else {
								sumInCents = (long) (checkByCommand - Math.round(productAmount));
							}

							commands.add(miniFPUtils.discount(isMarkup, true, false, sumInCents));
						}
					}

					break;

				case "text":
					String text = command.items[i].text;
					String alignment = command.items[i].alignment;

					commands.add(miniFPUtils.printComment(text));

					break;
			}
		}


		// One frame is built per payment, in the given order. Each sum is rounded to cents.
		for (int i = 0; i < command.payments.length; i++) {
			long amount = Math.round(command.payments[i].sum * 100.0);
			byte[] command1 = null;
			// Card payments use code 2 with the sale label, and cash uses code 0 with -1. For any
			// other type command1 stays null, and that null is still added to the list.
			if (command.payments[i].type.equals("electronically")) {


				command1 = miniFPUtils.paymentByCardNewProtocol(2, amount, command.payments[i], "ПЛАТІЖ");
			} else if (command.payments[i].type.equals("cash")) {
				command1 = miniFPUtils.payment(0, amount, -1L);
			}

			commands.add(command1);
		}
		// The status frame with true is the last frame of a sale.
		commands.add(miniFPUtils.getStatus(true));
		return commands;
	}

	/**
	 * Follows sell frame for frame, except that it opens a return check and labels card payments
	 * with the return text.
	 */
	private ArrayList<byte[]> sellReturn(JsonObject command) throws UnsupportedEncodingException {
		ArrayList<byte[]> commands = new ArrayList<>();
		commands.addAll(registerCashier(command));

		commands.add(miniFPUtils.openCashDrawer());
		commands.add(miniFPUtils.openReturnCheck());


		for (int i = 0; i < command.items.length; i++) {
			int productCode = command.items[i].code;
			int tax = command.items[i].tax;
			boolean fromEnd = command.items[i].unit != null;
			int productPice = (int) Math.round(command.items[i].price * 100.0);
			String barCode = command.items[i].barcode;
			String productName = command.items[i].name;
			System.out.println("command.items[i].uktz " + command.items[i].uktzed);
			String uktz = command.items[i].uktzed != null ? command.items[i].uktzed : "";
			System.out.println("uktz = " + uktz);

			double amount = command.items[i].quantity;
			int count = (int) Math.round(command.items[i].quantity * 1000.0);

			switch (command.items[i].type) {
				case "position":
					if (!isCodesMatched(command, i))
						commands.add(miniFPUtils.registerProduct(productCode, tax, fromEnd, productPice, barCode, productName, count, uktz));
					commands.add(miniFPUtils.addProduct(productCode, count, productPice));


					if (command.items[i].excise != null) {
						for (JsonObject.Excise excise : command.items[i].excise) {
							if (!excise.stamp.isEmpty()) {
								commands.add(miniFPUtils.setExciseStamp(excise.stamp));
							}
						}
					}

					if (command.items[i].isDiscountMarkup) {
						if (command.items[i].discount != null) {
							long sumInCents = Math.round(command.items[i].discount * 100.0);
							commands.add(miniFPUtils.discount(true, true, false, sumInCents));
						} else if (command.items[i].markup != null) {
							long sumInCents = Math.round(command.items[i].markup * 100.0);
							commands.add(miniFPUtils.discount(false, true, false, sumInCents));
						}
					} else {
						// Same difference as in sell. Example: price 2.00 (200) and quantity 2.5
						// give 500; an amount of 5.20 (520) exceeds that, so isMarkup is false and
						// 20 is sent.
						double commonAmount = (int) Math.round(command.items[i].amount * 100.0);

						double productAmount = productPice * amount;
						if (Math.round(productAmount) != commonAmount) {
							boolean isMarkup;
							long sumInCents;
							isMarkup = Math.round(productAmount) > commonAmount;

							if (isMarkup) {
								sumInCents = (long) (Math.round(productAmount) - commonAmount);
							} else {
								sumInCents = (long) (commonAmount - Math.round(productAmount));
							}

							commands.add(miniFPUtils.discount(isMarkup, true, false, sumInCents));
						}
					}

					break;

				case "text":
					String text = command.items[i].text;
					String alignment = command.items[i].alignment;

					commands.add(miniFPUtils.printComment(text));

					break;
			}
		}


		for (int i = 0; i < command.payments.length; i++) {
			long amount = Math.round(command.payments[i].sum * 100.0);
			byte[] command1 = null;
			if (command.payments[i].type.equals("electronically")) {
				command1 = miniFPUtils.paymentByCardNewProtocol(2, amount, command.payments[i], "ПОВЕРНЕННЯ");
			} else if (command.payments[i].type.equals("cash")) {
				command1 = miniFPUtils.payment(0, amount, -1L);
			}

			commands.add(command1);
		}

		commands.add(miniFPUtils.getStatus(true));

		return commands;

	}

	/**
	 * Builds the cashier frames, then one report frame with argument 0; reportX3 and reportZ have
	 * the same shape.
	 */
	private ArrayList<byte[]> reportX(JsonObject command) {
		ArrayList<byte[]> commands = new ArrayList<>();
		commands.addAll(registerCashier(command));
		commands.add(miniFPUtils.pirntX(0));

		return commands;
	}

	private ArrayList<byte[]> reportX3(JsonObject command) {
		ArrayList<byte[]> commands = new ArrayList<>();
		commands.addAll(registerCashier(command));
		commands.add(miniFPUtils.pirntX3(0));

		return commands;
	}

	private ArrayList<byte[]> reportZ(JsonObject command) {
		ArrayList<byte[]> commands = new ArrayList<>();
		commands.addAll(registerCashier(command));
		System.out.println("report z");
		commands.add(miniFPUtils.pirntZ(0));

		return commands;
	}

	/**
	 * Builds the cashier frames, opens the drawer, then sends the sum in cents.
	 */
	private ArrayList<byte[]> cashIncome(JsonObject command) {
		ArrayList<byte[]> commands = new ArrayList<>();
		commands.addAll(registerCashier(command));

		commands.add(miniFPUtils.openCashDrawer());
		// cashSum is a float rounded to cents, e.g. 150.25 becomes 15025.
		long summ = Math.round(command.cashSum * 100.0);
		commands.add(miniFPUtils.cashIncome(summ));
		return commands;
	}

	private ArrayList<byte[]> cashOutcome(JsonObject command) {
		ArrayList<byte[]> commands = new ArrayList<>();
		commands.addAll(registerCashier(command));

		commands.add(miniFPUtils.openCashDrawer());
		long summ = Math.round(command.cashSum * 100.0);
		commands.add(miniFPUtils.cashOutcome(summ));
		return commands;
	}

	/**
	 * Adds no cashier or check-opening frames. Only text items produce frames, each one padded by
	 * getCommentString, so items with no text entries give an empty list.
	 */
	private ArrayList<byte[]> nonFiscalCheck(JsonObject command) {

		ArrayList<byte[]> commandsToSend = new ArrayList<>();

		for (int i = 0; i < command.items.length; i++) {
			if (command.items[i].type.equals("text"))
				commandsToSend.add(getCommentString(command.items[i].text, command.items[i].alignment));
		}

		return commandsToSend;
	}

	private ArrayList<byte[]> print111(JsonObject command) {


		ArrayList<byte[]> commands = new ArrayList<>();

		commands.add(miniFPUtils.print111(0, command.checkNumb));

		return commands;
	}


	// pads the text with spaces to align it on a 22-character line
	private byte[] getCommentString(String text, String position) {
		// A null position throws from the switch, and an unknown value prints unpadded, the same
		// as left.
		switch (position) {
			case "left":
				return miniFPUtils.printComment(text);

			case "center":
				// Example: a 10-character text gets (22 - 10) / 2 = 6 leading spaces; integer
				// division drops the odd space.
				int space = (22 - text.length()) / 2;

				StringBuilder result = new StringBuilder();

				for (int i = 0; i < space; i++) {
					result.append(" ");
				}

				return miniFPUtils.printComment(result + text);

			case "right":
				// Example: a 10-character text gets 12 spaces so that it ends at column 22. Text
				// of 22 or more characters gets no padding, because the loop never runs.
				space = 22 - text.length();
				result = new StringBuilder();
				for (int i = 0; i < space; i++) {
					result.append(" ");
				}

				return miniFPUtils.printComment(result + text);

			default:
				return miniFPUtils.printComment(text);
		}
	}

	/**
	 * Returns true when any earlier item, of any type, has the same code, so index 0 always gives
	 * false. Example: codes 5, 7, 5 give true only at index 2.
	 */
	private boolean isCodesMatched(JsonObject command, int commandNumber) {

		if (commandNumber > 0) {
			int productCode = command.items[commandNumber].code;

			for (int i = 0; i < commandNumber; i++) {
				if (productCode == command.items[i].code) {
					return true;
				}
			}
		}


		return false;
	}
}

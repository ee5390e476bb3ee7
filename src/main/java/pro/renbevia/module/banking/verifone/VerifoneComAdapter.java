/*
 * Drives a payment terminal over a USB serial link and runs one JSON command at a time: card
 * payment, refund or shift close. processJson starts the exchange on a worker thread. Meanwhile
 * the serial callback passes raw chunks to readMes, which rebuilds whole frames into mesList, and
 * the command methods take them in order through read(). Results and status texts go back to the
 * web view as JavaScript calls. When the port is closed, the request is kept and connect reopens
 * the port and replays it, possibly after usbReceiver gets the USB permission answer.
 */
package pro.renbevia.module.banking.verifone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.ResultData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.Verifone;
import pro.renbevia.utils.Utils;

public class VerifoneComAdapter
{

	Logger log = LoggerFactory.getLogger(VerifoneComAdapter.class);

	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;

	private static final String ACTION_USB_PERMISSION = "pro.renbevia.VerifoneComAdapter.USB_PERMISSION";

	/**
	 * Each code selects the web-view callback that sendResult calls: success, error or status.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 1;
	private static final int RESULT_STATUS = 2;

	private static Gson gson = new Gson();
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private byte[] buff = null;
	/**
	 * Frame most recently taken by read(). The command methods inspect it right after each read().
	 */
	private byte[] mes = null;
	private WebViewSender webViewSender = null;
	/**
	 * True while a command runs. It makes processJson ignore further requests and lets the serial
	 * callback forward data to readMes.
	 */
	private volatile boolean isRunning = false;
	private InitComponents.Verifone verifone = null;
	/**
	 * Last request accepted by processJson. It is replayed once a port is opened by
	 * connect(String) or by the permission handler.
	 */
	private String json = "";

	private VerifoneUtils verifoneUtils = null;

	/**
	 * Complete frames and lone ACK/NAK bytes, in arrival order, plus the pieces of a frame still
	 * arriving. Entries are never removed singly; readCount indexes the next unread one until
	 * clear().
	 */
	private ArrayList<byte[]> mesList = new ArrayList<byte[]>();
	private ArrayList<byte[]> mesPartsList = new ArrayList<byte[]>();

	private int readCount = 0;

	/*
	 * Notifications from the OS (USB attached, detached, permission
	 * responses) are received here.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			switch (arg1.getAction())
			{
				case ACTION_USB_PERMISSION:
					boolean granted = arg1.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if (granted) // User accepted our USB connection. Try to
						// open the device as a serial port
					{
						UsbDevice dev = (UsbDevice) arg1.getExtras().get(UsbManager.EXTRA_DEVICE);
						// deviceString holds productId_vendorId, so getVidPid returns the ids in
						// vendor, product order for this check.
						int[] vidPid = getVidPid();
						if(dev.getVendorId() == vidPid[0] && dev.getProductId() == vidPid[1])
						{
							destroy();

							// Any open port is closed first. The device is then looked up again
							// off the broadcast thread, now with permission, and the stored json
							// is replayed.
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									boolean isDevice = setDevice(deviceString);

									if (device != null && isDevice)
									{
										connection = usbManager.openDevice(device);
										initSerialConnection();
										processJson(json);
									}
								}
							}).start();
						}

					}
					else // User did not accept our USB connection. Show a toast
					{
						ToastCompat.makeText(arg0, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
					}
					break;
				// Plugging in the configured device starts connect. If permission is needed, the
				// work continues in the ACTION_USB_PERMISSION case.
				case UsbManager.ACTION_USB_DEVICE_ATTACHED:
					UsbDevice dev1 = (UsbDevice) arg1.getExtras().get(UsbManager.EXTRA_DEVICE);
					int[] vidPid1 = getVidPid();
					if(dev1.getVendorId() == vidPid1[0] && dev1.getProductId() == vidPid1[1])
					{
						connect(verifone.device);
					}
					break;
				case UsbManager.ACTION_USB_DEVICE_DETACHED:
					UsbDevice dev2 = (UsbDevice) arg1.getExtras().get(UsbManager.EXTRA_DEVICE);
					int[] vidPid2 = getVidPid();
					if(dev2.getVendorId() == vidPid2[0] && dev2.getProductId() == vidPid2[1])
					{
						destroy();
					}
					break;
			}
		}
	};

	private UsbManager usbManager;
	private UsbDevice device;
	private UsbSerialDevice serialPort;
	private UsbDeviceConnection connection;

	private boolean serialPortConnected;

	private String deviceString;
	private Activity activity;

	private PendingIntent permissionIntent;

	public VerifoneComAdapter(Activity activity, WebViewSender webViewSender, InitComponents.Verifone verifone)
	{
		log.debug("VerifoneComAdapter()");

		this.activity = activity;
		this.webViewSender = webViewSender;
		this.verifone = verifone;
		verifoneUtils = new VerifoneUtils(verifone.model);

		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// One receiver is registered for three filters: permission answers, attach and detach.
		permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
		activity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	/**
	 * Stores the key, then on a new thread finds the device, opens it and replays the stored json.
	 * If permission is missing, setDevice requests it and returns false, and usbReceiver finishes
	 * the job.
	 */
	public void connect(String deviceString)
	{
		log.debug("connect() " + deviceString);

		this.deviceString = deviceString;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean isDevice = setDevice(deviceString);

				if (device != null && isDevice)
				{
					connection = usbManager.openDevice(device);
					initSerialConnection();
					processJson(json);
				}
			}
		}).start();
	}

	/**
	 * Reuses the stored key and does not replay any request.
	 */
	public void connect()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean isDevice = setDevice(deviceString);

				if (device != null && isDevice)
				{

					connection = usbManager.openDevice(device);
					initSerialConnection();
				}
			}
		}).start();
	}

	/*
	 * Opens the device as a serial port and starts reading from it.
	 */
	private void initSerialConnection()
	{
		log.debug("initSerialConnection()");
		try
		{
			// The port is fixed at 9600 baud, 8 data bits, 1 stop bit, no parity and no flow
			// control. processJson sends only once serialPortConnected is true; exceptions here
			// are only printed.
			serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
			if (serialPort.open())
			{
				serialPort.setBaudRate(9600);
				serialPort.setDataBits(8);
				serialPort.setStopBits(1);
				serialPort.setParity(0);
				serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
				serialPort.read(mCallback);
				serialPortConnected = true;
			}
			else
			{
				serialPortConnected = false;

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Finds the attached device whose productId_vendorId equals deviceString; product 8 and vendor
	 * 5 give 8_5. The match is stored even without permission. The method returns true only if
	 * permission is already held; otherwise it requests permission and returns false. An empty
	 * list or no match also returns false.
	 */
	private boolean setDevice(String deviceString)
	{
		log.debug("setDevice() " + deviceString);

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		boolean isDevice = false;
		if (deviceList.size() > 0)
		{
			for (UsbDevice device : deviceList.values())
			{
				if ((device.getProductId() + "_" + device.getVendorId()).equals(deviceString))
				{
					isDevice = true;
					this.device = device;

					if (usbManager.hasPermission(device))
					{
					}
					else
					{
						// The response will be received in the BroadcastReceiver
						usbManager.requestPermission(device, permissionIntent);
						isDevice = false;
					}
					break;
				}
			}
		}

		return isDevice;
	}

	/**
	 * Turns the key into {vendorId, productId}, so 8_5 gives {5, 8}. If the key is null or
	 * malformed, the exception is caught and any slot not yet parsed stays 0.
	 */
	private int[] getVidPid(){
		int[] vidPid = new int[2];
		try
		{
			String[] vidPidStrings = deviceString.split("_");
			vidPid[1] = Integer.parseInt(vidPidStrings[0]);
			vidPid[0] = Integer.parseInt(vidPidStrings[1]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return vidPid;
	}

	/**
	 * While isRunning is set, calls return at once and the request is not kept.
	 */
	public synchronized void processJson(final String json)
	{

		log.debug("json: " + json);
		if (!isRunning)
		{
			isRunning = true;

			this.json = json;

			log.debug("serialPort != null && serialPortConnected " + String.valueOf(serialPort != null) + " " + String.valueOf(serialPortConnected));

			if (serialPort != null && serialPortConnected)
			{
				try
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								CardPaymentRequest paymentRequest = gson.fromJson(json, CardPaymentRequest.class);
								// This verifone is the request's command data and shadows the
								// configuration field.
								final Verifone verifone = paymentRequest.verifone;

								switch (verifone.command)
								{
									case "cardPayment":
										purchase(paymentRequest);
										break;
									case "cardRefund":
										refund(verifone.refundData);
										break;
									case "closeShift":
										closeShift(verifone.merchId);
										break;
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								sendResult(RESULT_ERROR, "");
								destroy();
								isRunning = false;
							}
							// Runs after success and after the catch. It empties the frame queue
							// before the next command is let in.
							clear();
							isRunning = false;
						}
					}).start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					destroy();
					isRunning = false;
				}
			}
			else
			{
				// The request stays in this.json, and isRunning is released so the replay from
				// connect is accepted.
				isRunning = false;
				connect(verifone.device);
			}
		}
	}

	/**
	 * Sends the shift-close frame and expects ACK, then reads the terminal's reply and
	 * acknowledges it. Nothing is reported to the web view.
	 */
	private void closeShift(int merchId)
	{
		log.debug("closeShift");

		try
		{
			write(verifoneUtils.closeShift(merchId));
			read();
			if (mes[0] == ACK)
			{
				read();
				write(ACK);
			}
			else
			{
				destroy();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			destroy();
		}
	}

	private void purchase(CardPaymentRequest request)
	{
		log.debug("purchase");
		ResultData resultData = new ResultData();
		try
		{
			// Amount is sent in minor units, rounded to the nearest cent: 12.5 becomes 1250.
			write(verifoneUtils.purchase((int) Math.round(request.cashless * 100.0), verifone.currency, request.verifone.merchId));
			// The exchange runs in this order: request, ACK, a first PUR reply (acknowledged),
			// then a second PUR reply carrying the response code and receipt.
			read();
			if (mes[0] == ACK)
			{
				read();
				write(ACK);
				byte[] command = verifoneUtils.getResultCommand(mes);
				// == compares arrays by identity, so this is true only when getResultCommand
				// returns the VerifoneUtils.PUR array itself.
				if (command == VerifoneUtils.PUR)
				{
					read();
					command = verifoneUtils.getResultCommand(mes);
					if (command == VerifoneUtils.PUR)
					{
						int responseCode = verifoneUtils.getResultCode(mes);
						resultData = verifoneUtils.getResultData(mes);
						// The receipt text is turned into cp1251 bytes and sent as single-line
						// Base64.
						resultData.setReceipt(Base64.encodeToString(resultData.getReceipt().getBytes("cp1251"), Base64.NO_WRAP));
						resultData.setAmount((int) Math.round(request.cashless * 100.0));
						resultData.setMerchIdx((byte) request.verifone.merchId);
						// Only code 0 reports success, after the end-of-purchase frame is sent and
						// its answer read. Any other code is sent as error text (5 becomes "5"),
						// and the port is closed.
						if (responseCode == 0)
						{
							log.debug("RESULT_OK");;
							write(ACK);
							write(verifoneUtils.endPurchase());
							read();
							sendResult(RESULT_OK, gson.toJson(resultData));
						}
						else
						{
							log.debug("RESULT_ERROR " + responseCode);
							write(ACK);
							write(verifoneUtils.endPurchase());
							sendResult(RESULT_ERROR, String.valueOf(responseCode));
							destroy();
						}
					}
					else
					{
						sendResult(RESULT_ERROR, "");
						destroy();
					}
				}
				else
				{
					log.debug("RESULT_ERROR " + verifoneUtils.getResultCode(mes));
					write(ACK);
					sendResult(RESULT_ERROR, "");
					destroy();
				}
			}
			else
			{
				sendResult(RESULT_ERROR, "");
				destroy();
			}
			log.debug("purchase was finished");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sendResult(RESULT_ERROR, "");
			destroy();
		}
	}

	private void refund(RefundData refundData)
	{
		log.debug("refund");
		ResultData resultData = new ResultData();
		try
		{
			// The amount, merchant index and RRN are used exactly as given; unlike purchase, there
			// is no scaling to minor units.
			write(verifoneUtils.refund(refundData.getAmount(), verifone.currency, refundData.getMerchIdx(), refundData.getRrn()));
			read();
			if (mes[0] == ACK)
			{
				read();
				write(ACK);
				byte[] command = verifoneUtils.getResultCommand(mes);
				if (command == VerifoneUtils.REF)
				{
					read();
					command = verifoneUtils.getResultCommand(mes);
					if (command == VerifoneUtils.REF)
					{
						int responseCode = verifoneUtils.getResultCode(mes);
						resultData = verifoneUtils.getResultData(mes);
						resultData.setReceipt(Base64.encodeToString(resultData.getReceipt().getBytes("cp1251"), Base64.NO_WRAP));

						// On a non-zero code, the error is reported but the port stays open. No
						// answer to the end-of-refund frame is read.
						if (responseCode == 0)
						{
							log.debug("RESULT_OK");
							write(ACK);
							write(verifoneUtils.endRefund());
							sendResult(RESULT_OK, gson.toJson(resultData));
						}
						else
						{
							log.debug("RESULT_ERROR " + responseCode);
							write(ACK);
							write(verifoneUtils.endRefund());
							sendResult(RESULT_ERROR, String.valueOf(responseCode));
						}
					}
					else
					{
						sendResult(RESULT_ERROR, "");
					}
				}
				else
				{
					log.debug("RESULT_ERROR " + verifoneUtils.getResultCode(mes));
					write(ACK);
					sendResult(RESULT_ERROR, "");
					destroy();
				}
				log.debug("refund was finished");
			}
			else
			{
				sendResult(RESULT_ERROR, "");
				destroy();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sendResult(RESULT_ERROR, "");
			destroy();
		}
	}

	/*
	 * Splits incoming chunks into ACK/NAK bytes and complete STX..ETX+LRC
	 * messages, joining fragments collected in mesPartsList.
	 */
	private void readMes(byte[] data)
	{
		// Handles each chunk from mCallback. A frame counts as complete when ETX is its
		// second-to-last byte, the last byte being the checksum.
		log.debug("readMes()");
		try
		{
			if (!serialPortConnected)
			{
				log.debug("serialPort is closed");
				return;
			}

			buff = data;
			log.debug("< " + bytesToHex(buff));

			if (buff != null && buff.length > 0)
			{
				if (buff[0] == ACK || buff[0] == NAK)
				{
					if (buff.length > 1)
					{
						// If two control bytes arrive in one chunk, only the first is kept.
						// Otherwise the rest is queued as one entry: 06 02 41 03 42 gives 06 and
						// 02 41 03 42.
						if (buff[1] == ACK || buff[1] == NAK)
						{
							mesList.add(new byte[]{buff[0]});
						}
						else
						{
							mesList.add(new byte[]{buff[0]});
							mesList.add(Arrays.copyOfRange(buff, 1, buff.length));
						}
					}
					else
					{
						mesList.add(buff);
					}
				}
				else if (buff[0] == Message.STX)
				{
					if (buff.length > 1)
					{
						// A trailing ACK or NAK is split off from the frame before it.
						if (buff[buff.length - 1] == ACK || buff[buff.length - 1] == NAK)
						{
							mesList.add(Arrays.copyOfRange(buff, 0, buff.length - 1));
							mesList.add(new byte[]{buff[buff.length - 1]});
						}
						else
						{
							if (buff[buff.length - 2] == Message.ETX)
							{
								mesList.add(buff);
							}
							else
							{
								mesPartsList.add(buff);
							}
						}
					}
					else
					{
						mesPartsList.add(buff);
					}
				}
				else
				{
					// A chunk starting with none of ACK, NAK or STX continues a fragment. When it
					// ends in ETX and a checksum, all stored parts are joined: 02 41 42 then 43 03
					// 43 give 02 41 42 43 03 43. A one-byte chunk here is not stored.
					if (buff.length > 1)
					{
						if (buff[buff.length - 2] == Message.ETX)
						{
							mesPartsList.add(buff);

							byte[] unionMsg = new byte[0];

							for (int i = 0; i < mesPartsList.size(); i++)
							{
								unionMsg = Bytes.concat(unionMsg, mesPartsList.get(i));
							}

							mesList.add(unionMsg);
							mesPartsList.clear();
						}
						else
						{
							mesPartsList.add(buff);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			destroy();
		}
	}

	/**
	 * Moves the next unread entry into mes. If none is waiting, it polls in 20 ms steps for up to
	 * 120000 ms, about two minutes. On timeout, mes and readCount are left unchanged.
	 */
	private void read()
	{
		try
		{
			log.debug("read()");
			if (mesList.isEmpty() || (readCount >= mesList.size()))
			{
				log.debug("waiting");
				int i = 0;
				while (mesList.size() <= readCount && i < 120000)
				{
					Utils.sleep(20L); i = i + 20;
				}
			}

			log.debug("mesList size: " + mesList.size());

			if (!mesList.isEmpty() && (readCount < mesList.size()))
			{
				mes = mesList.get(readCount);

				log.debug("<- " + new String(mes, "ASCII"));
				log.debug("<- " + bytesToHex(mes));

				// isSMS may call read() again, so mes ends up holding the first entry that is not
				// an SMS frame.
				readCount++;
				isSMS();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			destroy();
		}
	}

	/**
	 * An SMS frame carries a status text. A non-null text goes to the web view as status; the
	 * frame is then acknowledged and the next entry read in its place.
	 */
	private void isSMS()
	{
		if (verifoneUtils.getResultCommand(mes) == VerifoneUtils.SMS)
		{
			String smsMessage = verifoneUtils.getResultSMSMessage(mes);
			if (smsMessage != null)
			{
				sendResult(RESULT_STATUS, smsMessage);
			}
			write(ACK);
			read();
		}
	}

	/*
	 * This callback will be triggered every time new data comes from the
	 * device*/
	private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() //Defining a Callback which triggers whenever data is read.
	{
		@Override
		public void onReceivedData(byte[] arg0)
		{
			// Data that arrives while no command runs is dropped, not queued.
			if (isRunning)
			{
				readMes(arg0);
			}
		}
	};

	/**
	 * Write errors are printed and not passed on to the caller.
	 */
	public void write(byte[] data)
	{
		try
		{
			log.debug("-> " + new String(data, "ASCII"));
			serialPort.write(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void write(byte data)
	{
		try
		{
			log.debug("-> " + String.format("%02X", data));
			serialPort.write(new byte[]{data});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clear()
	{
		log.debug("clear");

		try
		{
			mesList.clear();
			mesPartsList.clear();
			buff = null;
			mes = null;
			readCount = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears the queues and closes the port. With serialPortConnected false, the next processJson
	 * goes through connect to reopen it.
	 */
	public void destroy()
	{
		log.debug("destroy");
		try
		{
			clear();

			if (serialPort != null)
			{
				serialPort.close();
				serialPortConnected = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			clear();
		}
	}

	/**
	 * data is JSON-encoded as a string, so it reaches the JavaScript as a quoted, escaped
	 * argument, such as error("5"). An unknown result code sends nothing.
	 */
	private void sendResult(int result, String data)
	{
		switch (result)
		{
			case RESULT_OK:
				webViewSender.sendResult("app.banking.protocols.android_verifone_usb.success(" + gson.toJson(data) + ");");
				break;
			case RESULT_ERROR:
				webViewSender.sendResult("app.banking.protocols.android_verifone_usb.error(" + gson.toJson(data) + ");");
				break;
			case RESULT_STATUS:
				webViewSender.sendResult("app.banking.protocols.android_verifone_usb.status(" + gson.toJson(data) + ");");
				break;
			default:
				break;
		}
	}

	public static String bytesToHex(byte[] bytes)
	{
		try
		{
			char[] hexChars = new char[bytes.length * 2];
			for (int j = 0; j < bytes.length; j++)
			{
				int v = bytes[j] & 0xFF;
				hexChars[j * 2] = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			return new String(hexChars);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached on an exception, such as a null array; the caller then gets the text "null".
		return "null";
	}

}

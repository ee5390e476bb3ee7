/*
 * Presents one interface of an Android USB device as a byte-stream port. setSettings supplies the
 * vendor, product and interface numbers, and open uses them to connect, claim the interface, pick
 * the IN and OUT endpoints and start a receiver thread. That thread keeps reading the IN endpoint
 * and appends to a byte list guarded by lock, which read polls until enough bytes arrive or the
 * timeout ends. write sends in bulk chunks and tries to reconnect on failure, and close stops the
 * thread before releasing the connection.
 */
package com.obvonex.drivers.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UsbPort
{	
	private Context context = null;
	private UsbDeviceConnection connection = null;
	private int vendorID = 0xFFFF;
	private int productID = 0xFFFF;
	/**
	 * The initial -1 makes open return early until setSettings supplies a valid interface index.
	 */
	private int interfaceNumber = -1;
	private boolean connected = false;
	/**
	 * Set by the receiver thread when its loop throws; no method here clears it.
	 */
	private boolean connectionLost = false;
	private UsbEndpoint epIn = null;
	private UsbEndpoint epOut = null;
	private int timeout = 0;
	private Object lock = new Object();
	/**
	 * Queue of received bytes shared by the receiver thread and readers, always accessed under
	 * lock.
	 */
	private List<Byte> data = new ArrayList<>();
	/**
	 * Staging area for every chunk after the first, which also caps each bulk transfer at 1024
	 * bytes.
	 */
	private byte[] writeBuffer = new byte[1024];
	private ReceiverThread receiverThread = null;
	private boolean enableAsyncReads = false;

	public UsbPort(Context context)
	{
		this.context = context;		
		// Async UsbRequest reads are used from API 17 on; older devices fall back to polling with
		// bulkTransfer.
		enableAsyncReads = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
	
	public void destroy()
	{
		close();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}
	
	/**
	 * Values are parsed as decimal; if Pid fails to parse, Vid keeps its new value while productID
	 * and interfaceNumber keep their old ones.
	 */
	public void setSettings(String settings)
	{
		DeviceSettings devSettings = new DeviceSettings();
		devSettings.fromXML(settings);

		try
		{
			vendorID = Integer.parseInt(devSettings.get("Vid"));
			productID = Integer.parseInt(devSettings.get("Pid"));
			interfaceNumber = Integer.parseInt(devSettings.get("Interface"));
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public int getEndpointIn()
	{
		if(epIn == null)
		{
			// 0xFF stands for "no endpoint" before open has found one.
			return 0xFF;
		}
		
		return epIn.getAddress();
	}
	
	public int getEndpointOut()
	{
		if(epOut == null)
		{
			return 0xFF;
		}
		
		return epOut.getAddress();
	}
	
	public void open()
	{
		// Cleared first so that an open which stops at any early return leaves the port disabled.
		connected = false;
		
		UsbDeviceConnector connector = new UsbDeviceConnector();
		connection = connector.getConnection(context, vendorID, productID);
		
		if(connection == null)
		{
			return;
		}
		
		UsbDevice device = connector.getDevice();
		
		if(device == null)
		{
			return;
		}
		
		if((interfaceNumber < 0) || (interfaceNumber > device.getInterfaceCount() - 1))
		{
			return;
		}
							
		UsbInterface usb_interface = device.getInterface(interfaceNumber);	
		// Passing true asks Android to detach a kernel driver from the interface if one holds it.
		boolean forceClaim = true;
		
		if(!connection.claimInterface(usb_interface, forceClaim))
		{					
			return;
		}
		
		// Each endpoint is sorted by direction only; if several share a direction, the last one
		// wins.
		for(int i = 0; i < usb_interface.getEndpointCount(); i++)
		{							
			UsbEndpoint endpoint = usb_interface.getEndpoint(i);
			
			if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
			{
				epIn = endpoint;
			}
			else
			{							
				epOut = endpoint;	
			}
		}
		
		if((epIn == null) || (epOut == null))
		{		
			return;
		}	
		
		receiverThread = new ReceiverThread();
		receiverThread.start();
		
		connected = true;
	}
	
	public void close()
	{
		if(receiverThread != null)
		{
			// The thread is cancelled and joined before the connection closes, so it never reads
			// from a closed connection.
			receiverThread.cancel();
			
			try
			{
				receiverThread.join();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			receiverThread = null;
		}
		
		if(connection != null)
		{
			connection.close();
			connection = null;
		}
		
		connected = false;
	}
	
	public boolean isEnabled()
	{
		return connected;
	}
	
	public void setTimeout(int milliseconds)
	{
		timeout = milliseconds;
	}
	
	public byte[] read(int size)
	{
		if(!isEnabled())
		{
			return null;
		}
		
		if(size <= 0)
		{
			return null;
		}
		
		// With a 500 ms timeout, the buffer is checked about every 5 ms until the deadline. The
		// call returns exactly size bytes or null, and a partial amount stays queued.
		long t = SystemClock.elapsedRealtime() + timeout;
		
		while(SystemClock.elapsedRealtime() <= t)
		{
			byte[] data = getData(size);
			
			if(data != null)
			{
				return data;
			}
			
			sleep(5);
		}
		
		return null;
	}
	
	public int write(byte[] buffer)
	{
		if(!isEnabled())
		{
			return -1;
		}
		
		int count = 0;
		
		// For 2500 bytes with full transfers, the chunks are 1024, 1024 and 452. The first chunk
		// is passed straight from buffer, since bulkTransfer reads from index 0.
		while(count < buffer.length)
		{
			byte[] data = null;
			
			int size = Math.min(buffer.length - count, writeBuffer.length);
			
			if(count == 0)
			{
				data = buffer;
			}
			else
			{
				System.arraycopy(buffer, count, writeBuffer, 0, size);
				data = writeBuffer;				
			}
			
			int n = connection.bulkTransfer(epOut, data, size, timeout);
			
			// After a successful reconnect the same chunk is retried because count is unchanged;
			// otherwise 0 is returned even if earlier chunks were already sent.
			if(n <= 0)
			{
				if(reconnect())
				{
					continue;
				}
				
				return 0;
			}
			
			count += n;
		}
		
		return count;
	}
	
	private void sleep(int milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch(InterruptedException exception)
		{
			
		}
	}
	
	// Keeps trying to reopen the port for up to 10 seconds
	private boolean reconnect()
	{
		// Each attempt includes a one-second pause, so at most about ten reopen attempts fit in
		// the window.
		long t = SystemClock.elapsedRealtime() + 10000;
		
		while(SystemClock.elapsedRealtime() <= t)
		{
			close();		
			sleep(1000);		
			open();
			
			if(isEnabled())
			{
				return true;
			}
		}
		
		return false;
	}
	
	public int controlTransfer(int requestType, int request, int value, int index, byte[] data, int timeout)
	{
		if(!isEnabled())
		{
			return -1;
		}
		
		// data must not be null, since its length is passed as the transfer length.
		int bytes = connection.controlTransfer(requestType, request, value, index, data, data.length, timeout);
		
		return bytes;
	}
	
	public boolean isConnectionLost()
	{
		return connectionLost;
	}
	
	private void addData(byte[] buffer)
	{
		synchronized(lock)
		{
			for(int i = 0; i < buffer.length; i++)
			{
				data.add(buffer[i]);
			}
		}
	}
	
	/**
	 * All or nothing: bytes are taken from the front only when at least size are queued.
	 */
	private byte[] getData(int size)
	{
		synchronized(lock)
		{
			if(data.size() >= size)
			{				
				byte[] buffer = new byte[size];
				
				for(int i = 0; i < size; i++)
				{
					buffer[i] = data.remove(0);
				}
				
				return buffer;
			}
		}
		
		return null;
	}
	
	private void clearData()
	{
		synchronized(lock)
		{
			data.clear();
		}
	}
	
	private class ReceiverThread extends Thread
	{
		/**
		 * Volatile so that cancel, called from another thread, sees the request currently in
		 * flight.
		 */
		private volatile UsbRequest request;
		private volatile boolean canceled = false;

		public ReceiverThread()
		{
			
		}
		
		public void cancel()
		{
			canceled = true;
			
			if(request != null)
			{
				request.cancel();
			}
		}
		
		@Override
		public void run()
		{
			final int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			
			try
			{
				while(!canceled)
				{
					if(enableAsyncReads)
					{
						request = new UsbRequest();
						
						try
						{
							request.initialize(connection, epIn);
							
							ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
							
							if(request.queue(byteBuffer, bufferSize) == true)
							{
								// Covers a cancel that arrived after the request was created, so
								// that requestWait does not block forever.
								if(canceled)
								{
									request.cancel();
								}
								
								if(connection.requestWait() != null)
								{
									// The completed read advances the wrapped buffer's position,
									// which equals the number of bytes received.
									int size = byteBuffer.position();
										
									if(size > 0)
									{
										byte[] received = new byte[size];
										
										System.arraycopy(buffer, 0, received, 0, size);
										
										addData(received);
									}
								}
								else
								{
									// Thrown to leave the loop; the catch below marks the
									// connection lost and the thread ends.
									throw new IOException("Null response");
								}
							}
							else
							{
								throw new IOException("Error queueing request");
							}
						}
						finally
						{
							// Each read uses a fresh request, and it is closed even when an
							// exception is thrown.
							request.close();
						}
					}
					else
					{
						// The 100 ms timeout lets the loop recheck canceled regularly.
						int size = connection.bulkTransfer(epIn, buffer, bufferSize, 100);
							
						if(size > 0)
						{
							byte[] received = new byte[size];
								
							System.arraycopy(buffer, 0, received, 0, size);
								
							addData(received);
						}
					}
				}
			}
			catch(Throwable e)
			{
				// Any failure ends the receiver permanently; the port stays marked enabled until
				// close or reconnect.
				connectionLost = true;	
				
				Log.d("DTO9_USB", "USB connection lost", e);
			}
		}
	}
}

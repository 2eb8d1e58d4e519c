/*
 * Manages one serial-style link to a device at a time, over classic Bluetooth RFCOMM, TCP,
 * Bluetooth LE GATT or USB serial. Each connect method closes whatever transport exists, starts a
 * worker for the new one and posts state 2. The worker's success path posts state 3 and its
 * failure path calls disconnect, which posts state 0. Every received text chunk goes to the
 * handler and to the native JniApiEx. The thread fields and state are shared with the workers,
 * which lock the service instance before touching them. A USB connect only proceeds once the
 * permission broadcast reaches the receiver registered in the constructor, and release must be
 * called to unregister it.
 */
package com.zaltavan.zaltavan;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

/**
 * At most one transport object is live in the five thread fields, because every connect method and
 * both connected callbacks call closeAll first. Methods that change those fields or state are
 * synchronized on this instance, and the connect threads lock the same instance, so their reports
 * are ordered after the connect call that created them.
 */
public class Cvtz50BluetoothService 
{
	static{System.loadLibrary("cvtz-lib");};
	/**
	 * Bound to the native library loaded in the static block above. onDataReceived passes every
	 * received text chunk to it after posting the handler messages.
	 */
	public native void JniApiEx(String Str);
	/**
	 * Stays null if getDefaultAdapter throws, and both Bluetooth connect paths check for null
	 * before cancelling discovery.
	 */
	private BluetoothAdapter bluetoothAdapter = null;

	private Context context;
    /**
     * setState and WriteTask send messages through it without a null check. Callers therefore have
     * to supply a handler, even though postMessage and onDataReceived would tolerate null.
     */
    private final Handler handler;
    private BtConnectThread connectThread = null;
    private InetConnectThread inetThread = null;
    private IoThread ioThread = null;
    private BleThread bleThread = null;
    private UsbConnectThread usbThread = null;

	/**
	 * Holds 0, 2 or 3 as listed at setState, and is read and written only under this instance's
	 * lock.
	 */
	private int state;
	/**
	 * Set only by connectBluetooth and read by IoThread on every loop pass. A TCP link therefore
	 * reads in whichever mode the last Bluetooth connect chose.
	 */
	private boolean rawMode;

	private SharedPreferences prefs;

    /**
     * Has room for 4096 bytes. In raw mode IoThread fills it one byte at a time and callers drain
     * it with readString. In text mode its array only serves as the scratch buffer for each read.
     */
    public RingBuffer readBuffer;

    /**
     * Wraps the single string in a Bundle under the given key, so the receiver must look it up by
     * that key. Nothing is sent when no handler was supplied.
     */
    private void postMessage(int id, String key, String value)
    {
        if (handler == null) return;
        Message msg = handler.obtainMessage(id);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Each instance registers usbReceiver with the given context and must later be paired with
     * release. From API 34 a context-registered receiver has to state an export flag, so this
     * branch passes RECEIVER_EXPORTED there.
     */
    public Cvtz50BluetoothService(Context context, Handler handler)
    {
        try
        {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Exception e) {}

        this.context = context;
        // Assigned directly rather than through setState, so no state message is posted for the
        // initial 0.
        state = 0;
        this.handler = handler;

        readBuffer = new RingBuffer(4096);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltavan.zaltavan.USB_PERMISSION");
        if (Build.VERSION.SDK_INT >= 34) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }

        // This private preferences file supplies InetConnectThread's bind mode.
        prefs = context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
    }

    // state: 0 - none, 2 - connecting, 3 - connected
    private synchronized void setState(int state)
	{
		this.state = state;

        this.handler.obtainMessage(101, state, -1).sendToTarget();
	}

    /**
     * Not synchronized itself, but each of its callers is a synchronized method. Every field is
     * nulled after closing, so a second call does nothing. Closing a connect thread sets its
     * closed flag, so that thread stops retrying and does not report a connection.
     */
    private void closeAll()
    {
        if (connectThread != null)
        {
            connectThread.closeSocket();
            connectThread = null;
        }

        if (inetThread != null)
        {
            inetThread.closeSocket();
            inetThread = null;
        }

        if (ioThread != null)
        {
            ioThread.closeStreams();
            ioThread = null;
        }

        if (bleThread != null)
        {
            bleThread.close();
            bleThread = null;
        }

        if (usbThread != null)
        {
            usbThread.close();
            usbThread = null;
        }
    }

    /**
     * Returns "vendorId:productId" in decimal for each device isSupported accepts, and an empty list
     * when none are attached.
     */
    public static ArrayList listUsbDevices(Context context)
    {
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        UsbDevice usbDevice;
        if (!deviceList.isEmpty()) { // deviceList is not empty
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            ArrayList<String> deviceNames = new ArrayList<>();

            while (deviceIterator.hasNext()) // List all supported devices as "vendorId:productId"
            {
                usbDevice = deviceIterator.next();
                if (UsbSerialDevice.isSupported(usbDevice))
                {
                    int vId = usbDevice.getVendorId(), pId = usbDevice.getProductId();
                    // The ids are formatted in decimal without padding, in the same form that
                    // UsbConnectThread compares its pattern against. For example, vendor 4660 and
                    // product 22136 give "4660:22136".
                    deviceNames.add(String.format(Locale.US, "%d:%d", vId, pId));
                }
            }
            return deviceNames;
        }
        return new ArrayList();
    }

    /**
     * Runs on whichever thread received the data: IoThread, a GATT callback or the USB read
     * callback. It posts message 102 with the length as arg1 and the text as obj, then the same
     * text as a 120 toast. A failure while posting is swallowed so that JniApiEx still runs. With
     * no handler it returns before JniApiEx as well.
     */
    private void onDataReceived(String str)
    {
        if (handler == null) return;

        try{
            handler.obtainMessage(102, str.length(), -1, str).sendToTarget();
            postMessage(120, "toast", str);
        } catch (Exception e) {}

        JniApiEx(str);
    }
	
	/**
	 * Posts a 105 toast and then disconnects, which closes every transport and posts state 0. It
	 * is also reached from UsbConnectThread's constructor while connectUsb holds this lock, and
	 * that works because Java monitors are reentrant.
	 */
	private void onConnectFailed(String message)
	{
		postMessage(105, "toast", "Unable to connect: " + message);
        disconnect();
	}
	
	/**
	 * IoThread calls this when its read throws or reaches end of stream.
	 */
	private void onConnectionLost()
	{
        postMessage(105, "toast", "Device connection was lost");
        disconnect();
	}
	
	/**
	 * Synchronized so that a caller on another thread sees the value last written under the lock.
	 */
	public synchronized int getState() { return state; }
	
	public synchronized void disconnect()
	{
        closeAll();
        setState(0);
	}
	
    /**
     * Performs the same steps as disconnect.
     */
    public synchronized void reset() {
    	closeAll();
    	setState(0);
    }

	/**
	 * On the IoThread path the state is checked and the reference copied under the lock, so
	 * writeAsync runs outside it. The BLE and USB paths go straight to their transport. With no
	 * transport the bytes are dropped. After closeAll at most one of the three fields is set, so
	 * the order of checks only picks the live one.
	 */
	public void write(byte[] out)
	{
        if (ioThread != null)
        {
            IoThread tmp;
            synchronized (this)
            {
                if (state != 3)
                    return;
                tmp = ioThread;
            }

            // Hands the bytes to an AsyncTask, so this returns before they are sent.
            tmp.writeAsync(out);
        }
        else if (bleThread != null)
        {
            bleThread.write(out);
        }
        else if (usbThread != null)
        {
            usbThread.write(out);
        }
	}

    // Create a BroadcastReceiver for ACTION_USB_PERMISSION
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (action.equals("com.zaltavan.zaltavan.USB_PERMISSION"))
                {
                    Bundle extras = intent.getExtras();
                    if (extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED))
                    {
                        postMessage(105, "toast", "USB Permission OK");
                        if (usbThread != null)
                            usbThread.start();
                    }
                    else
                    {
                        postMessage(105, "toast", "USB Permission REFUSED");
                    }
                }
            }
            catch (Exception ex) {}
        }
    };

    /**
     * Unregisters only the receiver from the constructor and leaves any open link as it is. A
     * repeated call makes the platform throw, and that exception is swallowed here.
     */
    public void release()
    {
        try
        {
            context.unregisterReceiver(usbReceiver);
        }
        catch (Exception ex) {}
    }

	public void writeString(String str)
	{
	    // Encodes with the platform default charset, which is UTF-8 on Android.
	    write(str.getBytes());
	}
	
	/**
	 * onlySocketConnect becomes BtConnectThread's autoRetry, allowDiscovery leaves a running
	 * discovery alone, and raw selects IoThread's read mode. The thread must take this same lock
	 * to report either outcome, so state 2 is posted before 3 or 0 even though the thread starts
	 * first.
	 */
	public synchronized void connectBluetooth(BluetoothDevice device, boolean secure, boolean onlySocketConnect, boolean allowDiscovery, boolean raw)
	{
    	closeAll();

    	this.rawMode = raw;

    	connectThread = new BtConnectThread(device, secure, onlySocketConnect, allowDiscovery);
        connectThread.start();
		setState(2);
	}

	/**
	 * Leaves rawMode as it is.
	 */
	public synchronized void connectTcp(String host, int port)
	{
        closeAll();

        inetThread = new InetConnectThread(host, port);
        inetThread.start();
        setState(2);
	}

	public synchronized void connectBle(BluetoothDevice device, boolean onlySocketConnect)
	{
        closeAll();

        // onlySocketConnect is passed on as BleThread's keepDiscovery.
        bleThread = new BleThread(device, onlySocketConnect);
        bleThread.start();
        setState(2);
	}

    /**
     * devicePattern is "vendorId:productId" in decimal, as listUsbDevices returns it, or an empty
     * string to accept any supported device.
     */
    public synchronized void connectUsb(String devicePattern, int baud_rate)
    {
        closeAll();

        // The thread is started once the USB permission is granted
        setState(2);
        // The constructor picks the device and asks for permission inside this lock. When nothing
        // suitable is attached it calls onConnectFailed, which posts 0 right after the 2 above.
        // usbThread is still assigned, but no permission broadcast ever arrives to start it.
        usbThread = new UsbConnectThread(devicePattern, baud_rate);
    }

	/**
	 * BtConnectThread clears connectThread before calling this, so the closeAll here does not
	 * close the socket being handed over. The device name goes out as message 104 before state 3
	 * is posted.
	 */
	public synchronized void onBluetoothConnected(BluetoothSocket socket, BluetoothDevice device)
    {
    	closeAll();
    	
    	ioThread = new IoThread(socket);
    	ioThread.start();

    	postMessage(104, "device_name", device.getName());
        
		setState(3);
    }

    /**
     * Follows the same order as onBluetoothConnected, with the fixed name "WiFi" in message 104.
     */
    public synchronized void onSocketConnected(Socket socket)
    {
        closeAll();

        ioThread = new IoThread(socket);
        ioThread.start();

        postMessage(104, "device_name", "WiFi");

        setState(3);
    }

	/**
	 * The socket is created on the caller's thread in the constructor and connected in run on this
	 * thread. The volatile closed flag lets closeSocket on another thread stop the retries.
	 */
	private class BtConnectThread extends Thread
	{
	    private BluetoothSocket socket;
	    private final BluetoothDevice device;
	    private boolean secure;
	    private boolean autoRetry;
	    private boolean keepDiscovery;
	    private volatile boolean closed;

	    public BtConnectThread(BluetoothDevice device, boolean secure, boolean onlySocketConnect, boolean allowDiscovery)
	    {
	    	this.secure = secure;
	    	this.autoRetry = onlySocketConnect;
	    	this.keepDiscovery = allowDiscovery;
	    	this.device = device;
	        // If creating the socket throws, socket stays null. The first connect in run then
	        // throws NullPointerException and falls into the fallback attempts like any other
	        // failure.
	        BluetoothSocket tmp = null;
			try {
				// Uses the well-known Serial Port Profile service UUID, which the fallback
				// attempts below use as well.
				tmp = secure ? device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")) :
					           device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			}  catch (Exception e) {}
	        socket = tmp;
	    }

	    public void closeSocket()
	    {
	    	// The flag is set before closing, so when the blocked connect throws, run already sees
	    	// closed and stops.
	    	closed = true;
	    	try  { socket.close(); } catch (Exception e) {}
	    }

	    public void run()
	    {
	        setName("Cvtz50ConnectThread");
	        // A missing adapter or a refused cancel is ignored.
	        if (!keepDiscovery) try  { if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery(); } catch (Exception e) {}
	        // Three attempts in turn: the chosen secure or insecure mode, then the opposite mode
	        // after 500 ms, then a socket made by reflection on channel 1 after another 500 ms.
	        // Only if all three throw is the failure reported, with the three messages joined by "
	        // / ". A closeSocket (disconnect or a new connect) ends the attempts.
	        try {
	            socket.connect();
	        }
	        catch (Exception e1)
	        {
	        	// The failed socket is closed before a new one replaces the field.
	        	try {socket.close();} catch (Exception c){};
	        	
	        	try {
		        	Thread.sleep(500);
		        	if (closed) return;
		           
		        	// Picks the opposite of the mode tried first.
		        	if (!secure)
		        	    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		            else
		            	socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		        
		        	socket.connect();
	        	}
	        	catch (Exception e2) 
	        	{
	        		try {socket.close();} catch (Exception c){};
	        		
	        		try {
	        			Thread.sleep(500);
	        			if (closed) return;
			        	// The createRfcommSocket(int) method is looked up by reflection and
			        	// invoked with channel 1.
			        	Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
			        	socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
			        	socket.connect();
	        		}
	        		catch (Exception e3)
	        		{
	        			onConnectFailed(e1.getMessage() + " / " + e2.getMessage() + " / " + e3.getMessage());
	        			return;
	        		}
	        	}
	        }

	        // Clearing connectThread before onBluetoothConnected keeps the closeAll there from
	        // closing this freshly connected socket. If closeSocket ran meanwhile, the socket is
	        // closed and nothing is reported.
	        synchronized (Cvtz50BluetoothService.this) {if (closed) {closeSocket(); return;} connectThread = null;}
	        
	        // With autoRetry false the socket is handed over as soon as an attempt returned. With
	        // autoRetry true it is handed over only if isConnected also reports true, and
	        // otherwise the state stays at 2.
	        if (!autoRetry)
	        	onBluetoothConnected(socket, device);
	        else
	        {
	        	if (socket.isConnected())
	        		onBluetoothConnected(socket, device);
	        }
	    }
	}

    /**
     * The Socket is created in run, so a closeSocket before that point has no socket to close and
     * only sets the flag.
     */
    private class InetConnectThread extends Thread
    {
        private Socket socket;
        private String host;
        private int    port;
        private volatile boolean closed;

        public InetConnectThread(String host, int port)
        {
            this.host = host;
            this.port = port;
        }

        /**
         * Mode 1 binds to the WiFi interface's IPv4 address with port 0, so the system picks the
         * local port. Mode 2 binds to the first WiFi-transport Network that accepts the socket.
         * Any other value binds nothing. A failure only posts a toast, and the connect goes ahead
         * unbound.
         */
        private void bindNetwork(int bindToWifi)
        {
            String binded = "n/a ";

            try
            {
                if (1 == bindToWifi)
                {
                    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ip = wifiInfo.getIpAddress();
                    // getIpAddress holds the first octet in its lowest byte. For example,
                    // 0x0101A8C0 gives 192.168.1.1.
                    binded = String.format(Locale.US,"%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                    socket.bind(new InetSocketAddress(binded, 0));
                    postMessage(120, "toast", "Bind completed: " + binded);
                }
                else if (2 == bindToWifi)
                {
                    // Below Lollipop, mode 2 binds nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        Network[] networks = connectivityManager.getAllNetworks();
                        // The loop stops at the first network whose bind succeeds, and a network
                        // that refuses the bind is skipped with a toast. In this mode binded stays
                        // "n/a " in the messages.
                        for (Network localNetwork : networks)
                        {
                            NetworkCapabilities localNetworkCapabilities = connectivityManager.getNetworkCapabilities(localNetwork);
                            if( localNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                            {
                                // Bind the socket to this network
                                try {
                                    localNetwork.bindSocket(socket);
                                    break;
                                } catch (Exception e) {
                                    postMessage(120, "toast", "Internal bind failed: " + binded + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                postMessage(120, "toast", "Bind failed: " + binded + e.getMessage());
            }
        }

        public void closeSocket()
        {
            closed = true;
            try  { socket.close(); } catch (Exception e) {}
        }

        public void run()
        {
            setName("Cvtz50InetConnectThread");
            socket = new Socket();

            // The mode defaults to 1 when the preference is unset.
            int bindToWifi = prefs.getInt("cvtz50ConnectionWifiBindToWifi", 1); //0-none 1-bind to the WiFi address 2-bind to the WiFi network

            bindNetwork(bindToWifi);

            try {
                // Gives up after 5000 ms if the connection is not made.
                socket.connect(new InetSocketAddress(host, port), 5000);
            }
            catch (Exception e1) {
                // A socket whose connect failed is not reused; a new one is bound the other way (1
                // becomes 2, anything else becomes 1) and tried once more with the same 5000 ms
                // timeout. A closeSocket (disconnect or a new connect) ends the attempts.
                if (closed)
                    return;
                if (0 != bindToWifi)
                {
                    socket = new Socket();
                    bindNetwork((1 == bindToWifi) ? 2 : 1);
                    try {
                        socket.connect(new InetSocketAddress(host, port), 5000);
                    } catch (Exception e2) {
                        // Both attempts' messages are joined with a space.
                        onConnectFailed(e1.getMessage() + " " + e2.getMessage());
                    }
                }
                else
                    onConnectFailed(e1.getMessage());
            }

            // After a failed attempt, onConnectFailed has already run disconnect, and its closeAll
            // set closed, so this block closes the socket and returns.
            synchronized (Cvtz50BluetoothService.this) {
                // Cleared before onSocketConnected for the same reason: the closeAll there must
                // not close this freshly connected socket. A socket connected after closeSocket is
                // closed instead.
                if (closed) {
                    closeSocket();
                    return;
                }
                inetThread = null;
            }

            // Only a connected socket is handed over.
            if (socket.isConnected())
                onSocketConnected(socket);
        }
    }

	/**
	 * Each constructor fills one of btSocket and netSocket and nulls the other, so closeStreams
	 * closes exactly one socket.
	 */
	private class IoThread extends Thread
	{
	    private final InputStream input;
	    private final OutputStream output;
	    private final BluetoothSocket btSocket;
	    private final Socket netSocket;

        public IoThread(BluetoothSocket socketBT)
        {
            btSocket = socketBT;
            netSocket = null;
            InputStream tmpInput = null;
            OutputStream tmpOutput = null;

            try 
            {
            	tmpInput  = socketBT.getInputStream();
            	tmpOutput = socketBT.getOutputStream();
            }
            catch (Exception e) {}
            
            // If the streams could not be obtained, input is null. The first read then throws,
            // which ends the thread through onConnectionLost.
            input = tmpInput;
            output = tmpOutput;
        }

        public IoThread(Socket socketNet)
        {
            btSocket = null;
            netSocket = socketNet;
            InputStream tmpInput = null;
            OutputStream tmpOutput = null;

            try
            {
                tmpInput  = socketNet.getInputStream();
                tmpOutput = socketNet.getOutputStream();
            }
            catch (Exception e) {}

            input = tmpInput;
            output = tmpOutput;
        }

	    /**
	     * Closes both streams and then the socket, each in its own try so that one failure does
	     * not skip the rest.
	     */
	    public void closeStreams()
	    {
	       try {if (input != null) input.close();} catch (Exception e){}
	       try {if (output != null) output.close();} catch (Exception e){}
	       try {if (btSocket != null) btSocket.close();} catch (Exception e){}
	       try {if (netSocket != null) netSocket.close();} catch (Exception e){}
	    }

	    public void writeAsync(byte[] data)
	    {
	       // Each call builds a new AsyncTask. AsyncTask's default executor runs tasks one at a
	       // time, so writes go out in call order.
	       new WriteTask().execute(data);
	    }

        public void run()
        {
            // Resets the positions so raw bytes left over from an earlier link are not returned.
            readBuffer.clear();

        	// closeStreams is what stops this loop: the blocked read throws, which runs
        	// onConnectionLost and ends the thread. The end of the stream does the same.
        	while (true) 
        	{
				try {
                    if (!rawMode)
                    {
                        int bytesRead;
                        byte[] buffer = readBuffer.data;
                        // Reads up to 4096 bytes straight into the ring buffer's array without
                        // moving its positions, and decodes only the bytes read.
                        bytesRead = input.read(buffer);
                        if (bytesRead < 0) throw new java.io.EOFException();
                        if (bytesRead > 0)
                        {
                            String str = new String(buffer, 0, bytesRead);
                            onDataReceived(str);
                        }
                    }
                    else
                    {
                        // Raw mode stores bytes one at a time for readString; read() returns -1 at
                        // end of stream, which ends the loop.
                        int ch = input.read();
                        if (ch < 0) throw new java.io.EOFException();
                        readBuffer.put(ch);
                    }
				} 
				catch (Exception e) 
				{
                    onConnectionLost();
					break;
				}
            }
        }
        
	    /**
	     * A failed write is swallowed, yet the data is still returned and reported as message 103.
	     * That message therefore confirms that the task ran, not that the bytes were delivered.
	     */
	    private class WriteTask extends AsyncTask<byte[], Void, byte[]>
	    {
	        @Override
	        protected byte[] doInBackground(byte[]... params)
	        {
	            try 
	            {
	                output.write(params[0]);
	            } 
	            catch (Exception e) {}
	            return params[0];
	        }
	
	        @Override
	        protected void onPostExecute(byte[] result) 
	        {
	            // onPostExecute runs on the main thread, so message 103 is posted from there.
	            notifyWritten(result);
	        };
	
	        protected void notifyWritten(byte[] data)
	        {
	            handler.obtainMessage(103, -1, -1, data).sendToTarget();
	        }    	
	    }
	}

    /**
     * An inner class, so each instance belongs to a service. IoThread writes it and readString
     * drains it, with no locking between the two.
     */
    public class RingBuffer
    {
        byte data[];

        int capacity;
        int readPos;
        int writePos;

        public RingBuffer(int capacity)
        {
            this.capacity = capacity;
            this.data = new byte[capacity];
            clear();
        }

        public void put(int ch)
        {
            // Skips -1, the end-of-stream value of InputStream.read. Any other value stores its
            // low byte.
            if (-1 == ch)
                return;

            data[writePos] = (byte)ch;

            // Wraps at the end of the array. With capacity 4096, writePos goes from 4095 back to
            // 0.
            if (writePos < capacity - 1)
                writePos++;
            else
                writePos = 0;
        }

        /**
         * Returns everything between readPos and a snapshot of writePos, decoded with the default
         * charset, then moves readPos to that snapshot. The snapshot leaves bytes put during the
         * call for the next call. At most capacity-1 unread bytes can be told apart: if exactly
         * 4096 arrive between calls, writePos returns to readPos and the result is "".
         */
        public String readString()
        {
            String result;

            int endPos = writePos;

            if (readPos == endPos)
                result = "";
            else
            if (endPos > readPos)
                result = new String(data, readPos, endPos - readPos);
            else
            {
                // For example, with readPos 4094 and writePos 2 this joins bytes 4094-4095 with
                // bytes 0-1, four in all.
                result = new String(data, readPos, capacity - readPos) + new String(data, 0, endPos);
            }

            readPos = endPos;

            return result;
        }

        public void clear()
        {
            readPos = writePos = 0;
        }
    }

	/**
	 * run only starts the GATT connection. Discovery, notification setup and incoming data are all
	 * handled in gattCallback, which the platform invokes later.
	 */
	private class BleThread extends Thread
	{
	    private final BluetoothDevice device;
        private boolean keepDiscovery;

	    /**
	     * Set by connectGatt. The callback reaches it through BleThread.this so that close and
	     * write act on the same object.
	     */
	    private BluetoothGatt gatt = null;
	    private final BluetoothGattCallback gattCallback;

	    private BluetoothGattCharacteristic writeCharacteristic;
        private BluetoothGattCharacteristic notifyCharacteristic;

	    public BleThread(BluetoothDevice device, boolean onlySocketConnect)
	    {
	    	this.keepDiscovery = onlySocketConnect;
	    	this.device = device;

            gattCallback = new BluetoothGattCallback()
	    	{
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    // A connect starts service discovery. A disconnect, whatever its status, shows
                    // a toast and runs disconnect, which closes this gatt through closeAll.
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        postMessage(105, "toast", "GATT Connected");
                        BleThread.this.gatt.discoverServices();
                    }
                    else
                    if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        postMessage(105, "toast", "GATT Disconnected (" + status + ")");
                        disconnect();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status)
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        // Cleared so that characteristics from an earlier discovery are never
                        // reused.
                        notifyCharacteristic = writeCharacteristic = null;

                        // {service, notify characteristic, write characteristic}
                        UUID [][] uuids = {
                                {UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")},
                                {UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb")},
                                {UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")},
                                {UUID.fromString("0000ffe0-0000-1000-8000-00805F9B34FB"), UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB"), UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB")},
                                {UUID.fromString("e47c8027-cca1-4e3b-981f-bdc47abeb5b5"), UUID.fromString("e47c8027-cca1-4e3b-981f-bdc47abeb5b5"), UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26")},
                        };
                        // Counts the services visited. The failure toast is posted only when the
                        // loop ran to completion, so there it equals the total number of services.
                        int count = 0;
                        StringBuffer stringBuffer = new StringBuffer();


                        outerloop:
                        for (BluetoothGattService service : BleThread.this.gatt.getServices())
                        {
                            count++;
                            stringBuffer.append("\nS: ");
                            stringBuffer.append(service.getUuid().toString());

                            for (UUID[] uuidSet : uuids)
                            {
                                if (service.getUuid().equals(uuidSet[0]))
                                {
                                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                    for (BluetoothGattCharacteristic characteristic : characteristics)
                                    {
                                        UUID uuid = characteristic.getUuid();
                                        stringBuffer.append("\nC: ");
                                        stringBuffer.append(uuid.toString());

                                        // A write characteristic qualifies with either write
                                        // property, and a notify characteristic needs the notify
                                        // property. When a row's two UUIDs are equal, one
                                        // characteristic can fill both roles.
                                        if (uuid.equals(uuidSet[2]))
                                        {
                                            if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                                            {
                                                stringBuffer.append(" W");
                                                writeCharacteristic = characteristic;
                                            }
                                        }
                                        if (uuid.equals(uuidSet[1]))
                                        {
                                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                                            {
                                                stringBuffer.append(" N");
                                                notifyCharacteristic = characteristic;
                                            }
                                        }
                                    }

                                    // Stops at the first service that yields both roles. Otherwise
                                    // both are cleared, so a half match from one service is not
                                    // paired with another.
                                    if (null != notifyCharacteristic && null != writeCharacteristic)
                                        break outerloop;

                                    notifyCharacteristic = writeCharacteristic = null;
                                }
                            }
                        }

                        if (null == notifyCharacteristic || null == writeCharacteristic)
                            postMessage(105, "toast", String.format(Locale.US,"Device not supported - no known services found (total %d)", count));
                        else
                        {
                            // Only the chosen notify characteristic is enabled, with one write to its
                            // client configuration descriptor (a second write is refused while one is
                            // pending); the connected state is only set once that write succeeds.
                            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            // With no such descriptor nothing is written, onDescriptorWrite never
                            // fires, and the state stays at 2.
                            if (null != descriptor)
                            {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                            BleThread.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        }

                        // The list of services and their characteristics is posted whether or not
                        // a match was found.
                        postMessage(120, "toast", "Services:" + stringBuffer.toString());
                    }
                    else
                    {
                        postMessage(105, "toast", "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        postMessage(105, "toast", "onCharacteristicRead");
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
                {
                    String str = characteristic.getStringValue(0);
                    // Empty payloads are ignored.
                    if (str.length() > 0)
                        onDataReceived(str);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {

                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
                {
                    // Only here does a BLE link report its name and reach state 3. A failed write
                    // only shows a toast.
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        postMessage(104, "device_name", device.getName() + " (BLE)");
                        setState(3);
                    }
                    else
                    {
                        postMessage(105, "toast", "Descriptor write failed");
                    }
                }
            } ;
        }

        /**
         * autoConnect is true in both calls. From API 23 the LE transport is requested explicitly.
         * If connectGatt throws, gatt may still be null, and the close attempt then fails
         * silently.
         */
        private void connectGatt(BluetoothDevice device)
        {
            try  { if (!keepDiscovery && bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery(); } catch (Exception e) {}

            try
            {
                if (Build.VERSION.SDK_INT >= 23) {
                    gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt = device.connectGatt(context, true, gattCallback);
                }
            }
            catch (Exception ex)
            {
                try {
                    gatt.close();
                } catch (Exception ex2) {}
            }
        }

        /**
         * If connectGatt has not run yet, gatt is null and the call does nothing.
         */
        public void close()
        {
            try{
                gatt.close();
            }catch (Exception ex){}
        }

        /**
         * Before discovery has found a write characteristic, the field is null and the bytes are
         * dropped. The write is queued without waiting for onCharacteristicWrite.
         */
        public void write(byte[] data)
        {
	        try
	        {
                writeCharacteristic.setValue(data);
                this.gatt.writeCharacteristic(writeCharacteristic);
	        }
	        catch (Exception ex) {}
        }

	    public void run()
	    {
            setName("Cvtz50ConnectThread");

            connectGatt(device);
	    }
	}

    /**
     * The constructor runs on the caller's thread, inside connectUsb, to choose the device and ask
     * for permission. run is started later by usbReceiver and opens the device.
     */
    private class UsbConnectThread extends Thread
    {
        UsbManager mUsbManager = null;
        UsbDevice usbDevice = null;
        UsbDeviceConnection usbDeviceConnection = null;
        UsbSerialDevice interfc = null;
        int baudRate;
        boolean isOpen = false;

        private UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
            @Override
            public void onReceivedData(byte[] bytes)
            {
                try {
                    // Each chunk is decoded as UTF-8 on its own, and empty chunks are skipped.
                    final String data = new String(bytes, "UTF-8");
                    if (data.length() > 0)
                        onDataReceived(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        public void close()
        {
            try {
                // Guarded by isOpen so that only an opened interface is closed. The connection is
                // closed either way.
                if (isOpen && interfc != null) interfc.close();
                isOpen = false;
                if (usbDeviceConnection != null) usbDeviceConnection.close();
            } catch (Exception ex) {}
        }

        public void write(byte[] data)
        {
            try
            {
                if (interfc != null)
                    interfc.write(data);
            } catch (Exception ignored) {
            }
        }

        public UsbConnectThread(String devicePattern, int baud_rate)
        {
            baudRate = baud_rate;
            isOpen = false;
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            if (!deviceList.isEmpty())
            {
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

                // Only the first device that matches the pattern and passes isSupported gets a
                // permission request; the loop stops there. An empty pattern accepts any device.
                while (deviceIterator.hasNext())
                {
                    usbDevice = deviceIterator.next();
                    int vId = usbDevice.getVendorId(), pId = usbDevice.getProductId();
                    if (devicePattern.length() > 0)
                    {
                        // Compared case-insensitively, against the same decimal form that
                        // listUsbDevices produces.
                        if (!String.format(Locale.US, "%d:%d", vId, pId).equalsIgnoreCase(devicePattern))
                        {
                            usbDevice = null;
                            continue;
                        }
                    }

                    if (UsbSerialDevice.isSupported(usbDevice))
                    {
                        // Request code 0 and the action string must match what usbReceiver is
                        // registered for. On API 31 and above it is mutable, so that the system can
                        // add the grant, and so it names this package as its only receiver.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.zaltavan.zaltavan.USB_PERMISSION").setPackage(context.getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                        mUsbManager.requestPermission(usbDevice, permissionIntent);

                        postMessage(105, "toast", String.format(Locale.US, "USB device: %d:%d (%d:%d)", vId, pId, usbDevice.getDeviceClass(), usbDevice.getDeviceSubclass()));
                            break;
                    }
                    else
                    {
                        // Cleared so that, if no device qualifies, usbDevice ends up null and the
                        // failure below is reported.
                        usbDevice = null;
                        usbDeviceConnection = null;
                    }
                }
                if (usbDevice == null)
                  onConnectFailed("No supported USB devices connected to the host");
            }
           else
           {
               onConnectFailed("No USB devices connected");
           }
        }

        public void run()
        {
            setName("Cvtz50UsbConnectionThread");

            try
            {
                // Reached when the thread was started without a chosen device.
                if (mUsbManager == null || usbDevice == null)
                {
                    onConnectFailed("No USB manager or device");
                    return;
                }

                postMessage(105, "toast", "Opening USB device");
                usbDeviceConnection = mUsbManager.openDevice(usbDevice);
                postMessage(105, "toast", "USB device opened");

                interfc = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbDeviceConnection);
                if (interfc != null)
                {
                    if (interfc.open())
                    {
                        // isOpen is set only when open() succeeds, so close() runs only on
                        // an interface that got this far.
                        isOpen = true;

                        // Applied only after open() succeeded. The baud rate comes from
                        // connectUsb, and the data bits and stop bits are fixed at 8 and 1.
                        interfc.setBaudRate(baudRate);
                        interfc.setDataBits(8);
                        interfc.setStopBits(1);
                        interfc.setParity(0);
                        interfc.setFlowControl(0);

                        // Incoming bytes are delivered to readCallback from here on.
                        interfc.read(readCallback);

                        postMessage(105, "toast", "USB ready");
                        // Unlike the other transports, no device-name message 104 is posted before
                        // state 3.
                        setState(3);
                    }
                    else
                    if (interfc instanceof CDCSerialDevice)
                    {
                        onConnectFailed("USB CDC driver not working");
                    }
                    else
                    {
                        onConnectFailed("USB device not working");
                    }
                }
                else
                {
                    onConnectFailed("USB not supported");
                }
            }
            catch (Exception ex) {
                // Any exception while opening is reported with this single generic message.
                onConnectFailed("Unsuccessful USB run");
            }
            ;
        }
    }

}

package com.zalrotro.korea.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The link between two phones: an RFCOMM server socket waits for the partner while a client socket
 * may connect to it; once either side is up, the bytes read are handed to the handler.
 * Messages: what 1 with arg1 the new state (3 once connected, with obj the partner's device), what 2
 * with arg1 the byte count and obj the bytes of one read, what 5 when a connection fails or is lost.
 */
public class BluetoothService {
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_CONNECTION_FAILED = 5;
	
	private static final String SERVICE_NAME = "ZalrotroRelay";
	/**
	 * One service record for all three Bluetooth screens, so that any two phones find each other.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("6c0d5a1e-3b7f-4e21-9a4c-2f8e1d7b5c30");
	
	private final BluetoothAdapter adapter;
	private final Handler handler;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private int state;
	
	public BluetoothService(Handler handler) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
		this.state = STATE_NONE;
	}
	
	private synchronized void setState(int newState) {
		state = newState;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}
	
	public synchronized int getState() {
		return state;
	}
	
	/**
	 * Listens for a partner; connect() stays possible meanwhile.
	 */
	public synchronized void start() {
		cancelConnect();
		cancelConnected();
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		setState(STATE_LISTEN);
	}
	
	public synchronized void connect(BluetoothDevice device) {
		adapter.cancelDiscovery();
		cancelConnect();
		cancelConnected();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}
	
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		state = STATE_CONNECTED;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1, device).sendToTarget();
	}
	
	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		state = STATE_NONE;
	}
	
	/**
	 * Sends the bytes to the partner. Returns false only when this write failed on a live link,
	 * which is then closed and reported as lost; with no link there is nothing to retry.
	 */
	public boolean write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return true;
			}
			thread = connectedThread;
		}
		return thread.write(out);
	}
	
	private void cancelConnect() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
	}
	
	private void cancelConnected() {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}
	
	private synchronized void connectionFailed() {
		state = STATE_NONE;
		handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
	}
	
	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}
	
	private class AcceptThread extends Thread {
		private BluetoothServerSocket serverSocket;
		
		public void run() {
			try {
				serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
				BluetoothSocket socket = serverSocket.accept();
				synchronized (BluetoothService.this) {
					if (state == STATE_LISTEN || state == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
						return;
					}
				}
				closeQuietly(socket);
			} catch (IOException e) {
				// closed by cancel(), or listening is not possible: connect() still works
			}
		}
		
		void cancel() {
			closeQuietly(serverSocket);
		}
	}
	
	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;
		private volatile boolean cancelled;
		
		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}
		
		public void run() {
			try {
				socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
				socket.connect();
			} catch (IOException e) {
				closeQuietly(socket);
				// an attempt called off by stop() or a new connect() has not failed
				if (!cancelled) {
					connectionFailed();
				}
				return;
			}
			synchronized (BluetoothService.this) {
				connectThread = null;
			}
			connected(socket, device);
		}
		
		void cancel() {
			cancelled = true;
			closeQuietly(socket);
		}
	}
	
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private volatile boolean cancelled;
		
		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}
		
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					int bytes = in.read(buffer);
					if (bytes < 0) {
						break;
					}
					handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				// the link is gone
			}
			if (!cancelled) {
				connectionFailed();
			}
		}
		
		boolean write(byte[] out) {
			try {
				OutputStream stream = socket.getOutputStream();
				stream.write(out);
				stream.flush();
				return true;
			} catch (IOException e) {
				cancelled = true;
				closeQuietly(socket);
				connectionFailed();
				return false;
			}
		}
		
		void cancel() {
			cancelled = true;
			closeQuietly(socket);
		}
	}
}

package com.rr.synsong.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rr.synsong.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Carries BluetoothActivity's link: listens for an incoming RFCOMM connection or connects to a
 * chosen device, then reads and writes bytes. The state is 0 (none), 1 (listening), 2
 * (connecting) or 3 (connected); each change, read and write reaches the handler under
 * BluetoothActivity's message codes.
 */
public class BluetoothChatService {
    // The service record that the receiving side listens under and the sending side connects to
    private static final String SERVICE_NAME = "synsong";
    private static final UUID SERVICE_UUID = UUID.fromString("121d2215-9b71-4dd2-b396-80e0025a3b46");

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter bluetoothAdapter;
    private int state = 0;
    private LinkThread listenThread;
    private LinkThread connectThread;
    private LinkThread connectedThread;

    public BluetoothChatService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(BluetoothActivity.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    /**
     * Drops any connection and waits for an incoming one.
     */
    public synchronized void start() {
        cancel(connectThread);
        cancel(connectedThread);
        connectThread = null;
        connectedThread = null;
        if (listenThread == null) {
            try {
                listenThread = new LinkThread(
                        bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID), null, true);
                listenThread.start();
            } catch (IOException e) {
                Log.e("BluetoothChatService", "listen failed", e);
            }
        }
        setState(1);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancel(connectThread);
        cancel(connectedThread);
        connectedThread = null;
        connectThread = new LinkThread(null, device, secure);
        connectThread.start();
        setState(2);
    }

    /**
     * Keeps the thread that got a connection as the connected one and ends the others. False when
     * that thread was cancelled meanwhile.
     */
    private synchronized boolean connected(LinkThread thread, BluetoothDevice device) {
        if (thread.cancelled) {
            return false;
        }
        if (thread != listenThread) {
            cancel(listenThread);
        } else {
            cancel(connectThread);
        }
        listenThread = null;
        connectThread = null;
        connectedThread = thread;
        sendText(BluetoothActivity.MESSAGE_DEVICE_NAME, BluetoothActivity.DEVICE_NAME, device.getName());
        setState(3);
        return true;
    }

    /**
     * Reports a failed connect or a lost connection and listens again. Cancelled threads report
     * nothing.
     */
    private synchronized void failed(LinkThread thread, int textId) {
        if (thread.cancelled) {
            return;
        }
        sendText(BluetoothActivity.MESSAGE_TOAST, BluetoothActivity.TOAST, context.getString(textId));
        start();
    }

    /**
     * Sends the handler a message whose Bundle holds one text under the given key.
     */
    private void sendText(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public synchronized void stop() {
        cancel(listenThread);
        cancel(connectThread);
        cancel(connectedThread);
        listenThread = null;
        connectThread = null;
        connectedThread = null;
        setState(0);
    }

    public void write(byte[] out) {
        LinkThread thread;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            thread = connectedThread;
        }
        try {
            thread.socket.getOutputStream().write(out);
            handler.obtainMessage(BluetoothActivity.MESSAGE_WRITE, -1, -1, out).sendToTarget();
        } catch (IOException e) {
            Log.e("BluetoothChatService", "write failed", e);
        }
    }

    private void cancel(LinkThread thread) {
        if (thread != null) {
            thread.cancel();
        }
    }

    /**
     * Accepts one connection on the server socket, or connects to the device, then reads from
     * the socket until it closes.
     */
    private class LinkThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        private final BluetoothDevice device;
        private final boolean secure;
        private volatile BluetoothSocket socket;
        private volatile boolean cancelled = false;

        LinkThread(BluetoothServerSocket serverSocket, BluetoothDevice device, boolean secure) {
            this.serverSocket = serverSocket;
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            try {
                if (serverSocket != null) {
                    socket = serverSocket.accept();
                    serverSocket.close();
                } else {
                    bluetoothAdapter.cancelDiscovery();
                    socket = secure ? device.createRfcommSocketToServiceRecord(SERVICE_UUID)
                            : device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
                    socket.connect();
                }
            } catch (IOException e) {
                // a listening thread fails only when its server socket is closed
                if (device != null) {
                    failed(this, R.string.bt_connect_failed);
                }
                return;
            }
            if (!connected(this, device != null ? device : socket.getRemoteDevice())) {
                return;
            }
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    handler.obtainMessage(BluetoothActivity.MESSAGE_READ, count, -1,
                            Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException e) {
                Log.d("BluetoothChatService", "read ended", e);
            }
            failed(this, R.string.bt_connection_lost);
        }

        void cancel() {
            cancelled = true;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e("BluetoothChatService", "close failed", e);
            }
        }
    }
}

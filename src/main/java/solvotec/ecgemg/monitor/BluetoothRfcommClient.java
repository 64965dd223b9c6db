package solvotec.ecgemg.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port profile (RFCOMM) client of monitor A. connect() returns at once: the connection is
 * made on a thread of its own, and the connected device's byte stream is read on another. The
 * handler gets 1 = state (arg1 0 none, 2 connecting, 3 connected), 4 = device name (Bundle
 * "device_name", sent before state 3), 2 = read bytes (obj a fresh copy, arg1 the count; counted
 * in SolvoTec.laskuri once handed on) and 5 = toast (Bundle "toast"). A failed or lost link sets
 * the client's connection-failed flag before state 0, which is what makes the handler reconnect.
 */
public class BluetoothRfcommClient {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final Context mContext;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothRfcommClient(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /** Marks a failed or lost link for this client's handler; monitors B and C have their own flag. */
    void setConnectionFailed() {
        SolvoTec.BT_connection_attempt_failed = true;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any attempt or link without a message, so the next connect starts clean. */
    public synchronized void start() {
        cancelThreads();
        mState = STATE_NONE;
    }

    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /** Ends the link on the user's wish: no failure flag, so the handler does not reconnect. */
    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        if (from != mConnectThread) { // stopped or replaced meanwhile
            from.cancel();
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /** A failed attempt or a lost link of the current thread; a cancelled thread tells nothing. */
    private synchronized void failed(Thread from, int text) {
        if (from != mConnectThread && from != mConnectedThread) return;
        mConnectThread = null;
        mConnectedThread = null;
        setConnectionFailed();
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mContext.getString(text));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_NONE);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            // Discovery slows a connection down, so it is ended first.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                cancel();
                failed(this, R.string.not_connected);
                return;
            }
            connected(this, mmSocket, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                int bytes;
                while ((bytes = in.read(buffer)) >= 0) {
                    mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                    SolvoTec.laskuri += bytes;
                }
            } catch (IOException e) {
            }
            cancel();
            failed(this, R.string.BT_connection_lost);
        }

        void write(byte[] out) {
            try {
                OutputStream os = mmSocket.getOutputStream();
                os.write(out);
            } catch (IOException e) {
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }
}

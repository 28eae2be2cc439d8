/*
 * Opens a socket to the given address and port on a background thread, reports the outcome to the
 * handler, then loops without sleeping. Each pass writes any pending bytes, sends a zero byte
 * after a count of idle passes, and forwards up to 100 received bytes as message 1. The UI thread
 * never touches the socket; it only writes the static request fields that the loop reads, so every
 * instance shares one set of controls. The loop runs until workState is 0, then closes the streams
 * and the socket.
 */
package com.example.andrei.testsoftap;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Runs one TCP connection on a background thread, controlled only through static fields. workState
 * is 0 to stop, 1 when idle and 2 when data waits to be sent. conErrEsp8266 is 0 while pending, 1
 * if the connect failed and 2 when ready; the handler then gets message 2.
 */
public class TCPclient extends AsyncTask {

    String ipAddress;
    int dstPort;
    Handler tcpHandler;
    Socket tcpSocket;
    InputStream inputStream;
    OutputStream outStream;
    /**
     * Counts loop passes, not time: the first zero byte goes out after 10000 idle passes, and
     * later ones after 100000.
     */
    int countSendZero = 10000;

    static volatile byte conErrEsp8266 = 0;
    static volatile byte workState = 0;
    static byte[] otprawkaDannih;

    public TCPclient(String ipAddress, int dstPort, Handler newHandler)
    {
        // Resets to pending so that a status left from an earlier run is not read as this
        // connection's result.
        conErrEsp8266 = 0;
        this.ipAddress = ipAddress;
        this.dstPort = dstPort;
        this.tcpHandler = newHandler;
    }

    @Override
    protected Object doInBackground(Object[] args)
    {

        tcpSocket = null;
        try {

            // Blocks until connected or failed; a port outside 0 to 65535 throws
            // IllegalArgumentException, which is caught below as a failed connect.
            tcpSocket = new Socket(ipAddress, dstPort);
            workState = 1;
            conErrEsp8266 = 0;

        } catch (UnknownHostException e) {
            workState = 0;
        } catch (IOException | SecurityException | IllegalArgumentException e){
            workState = 0;
        }

        if(workState != 0) {
            try {
                tcpSocket.setKeepAlive(true);
                tcpSocket.setTcpNoDelay(true);
                inputStream = tcpSocket.getInputStream();
                outStream = tcpSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();

            }
            conErrEsp8266 = 2;
            // Lets the UI re-enable its button and read status 2 as success.
            tcpHandler.sendEmptyMessage(2);
            while(workState != 0) {
                if(workState == 2) {
                    countSendZero = 100000;
                    try {
                        // Keeps the buffer being written so the identity check below can tell
                        // whether sendDataEsp8266 replaced it during the write, in which case the
                        // new data stays pending.
                        byte[] sent = otprawkaDannih;
                        outStream.write(sent);
                        // Back to idle only if no stop or new data came during the write.
                        synchronized (TCPclient.class) {
                            if(workState == 2 && otprawkaDannih == sent) {
                                workState = 1;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // the link is lost, so the loop ends
                        workState = 0;
                    }
                }
                // periodically send a single zero byte to keep the link alive
                if(countSendZero == 0 && workState != 2)
                {
                    try {
                        outStream.write(new byte[1]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        workState = 0;
                    }
                    countSendZero = 100000;
                }
                else
                {
                    countSendZero--;
                }
                try {
                    // Checking available() keeps read from blocking, so pending sends and the stop
                    // flag are still checked on every pass.
                    if (inputStream.available() > 0) {
                        byte[] inData = new byte[100];
                        int count = inputStream.read(inData);
                        tcpHandler.sendMessage(tcpHandler.obtainMessage(1, count, 0, inData));

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

             try {
                 if(tcpSocket.isConnected()){
                     outStream.flush();
                     outStream.close();
                     inputStream.close();
                     tcpSocket.close();
                     tcpSocket = null;
                     outStream = null;
                     inputStream = null;
                 }
             }catch (IOException e) {
                 e.printStackTrace();
             }
        }
        else
        {
            tcpSocket = null;
            conErrEsp8266 = 1;
            // Uses the same what value as success; MainActivity tells the two apart by
            // conErrEsp8266, which is set to 1 just before.
            tcpHandler.sendEmptyMessage(2);
        }
        return null;
    }

    static void startClientEsp8266()
    {
        workState = 1;
    }

    /**
     * Holds the same lock as the return-to-idle check, and that check requires workState to still
     * be 2, so a stop made during a write is not undone.
     */
    static synchronized void closeClientEsp8266()
    {
        workState = 0;
    }

    /**
     * Shares the class lock with the loop's return-to-idle check, so new data assigned during a
     * write is always seen there and sent on a later pass.
     */
    static synchronized void sendDataEsp8266(byte[] sdata)
    {
        otprawkaDannih = sdata;
        workState = 2;
    }

    static byte getConStatusEsp8266()
    {
        return conErrEsp8266;
    }
}

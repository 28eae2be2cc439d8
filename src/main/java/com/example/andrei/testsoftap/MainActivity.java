/*
 * Shows a screen for a TCP link to a device on the current Wi-Fi network. It checks the connected
 * network name, starts a TCPclient with the typed IP and port, then sends typed text or single
 * command bytes and shows the bytes that come back. Sending and closing go through TCPclient's
 * static methods, so the activity and the background task share state through those static fields,
 * while results come back as Messages to tcpHandler. The startS label, CON or DISCON, doubles as
 * the connection state that decides whether a press connects or disconnects.
 */
package com.example.andrei.testsoftap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    BroadcastReceiver brRecWiFi;
    TextView recText;
    EditText sendText;
    EditText com1;
    EditText com2;
    EditText com3;
    EditText com4;
    EditText com5;
    EditText com6;
    EditText name;
    EditText ip;
    EditText port;
    byte var_to_CO = 0;
    Button send;
    Button com1But;
    Button com2But;
    Button com3But;
    Button com4But;
    Button com5But;
    Button com6But;
    Button startS;
    Handler tcpHandler;
    /**
     * The task is stopped through TCPclient.closeClientEsp8266, not by clearing this reference.
     */
    TCPclient newClient;
    String qwe = "111";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        recText = (TextView)findViewById(R.id.textView4);

        sendText = (EditText)findViewById(R.id.editText);
        send = (Button) findViewById(R.id.button);
        send.setOnClickListener(this);

        com1 = (EditText)findViewById(R.id.editText2);
        com1But = (Button) findViewById(R.id.button3);
        com1But.setOnClickListener(this);
        com2 = (EditText)findViewById(R.id.editText4);
        com2But = (Button) findViewById(R.id.button4);
        com2But.setOnClickListener(this);
        com3 = (EditText)findViewById(R.id.editText5);
        com3But = (Button) findViewById(R.id.button5);
        com3But.setOnClickListener(this);
        com4 = (EditText)findViewById(R.id.editText6);
        com4But = (Button) findViewById(R.id.button6);
        com4But.setOnClickListener(this);
        com5 = (EditText)findViewById(R.id.editText7);
        com5But = (Button) findViewById(R.id.button7);
        com5But.setOnClickListener(this);
        com6 = (EditText)findViewById(R.id.editText8);
        com6But = (Button) findViewById(R.id.button8);
        com6But.setOnClickListener(this);
        startS = (Button) findViewById(R.id.button11);
        startS.setOnClickListener(this);

        name = (EditText)findViewById(R.id.editText14);
        ip = (EditText)findViewById(R.id.editText15);
        port = (EditText)findViewById(R.id.editText16);


        // Made on the main thread in onCreate, so handleMessage runs there and may change views
        // directly.
        tcpHandler = new Handler(){
            @Override
            public void handleMessage( Message msg ){
                super.handleMessage(msg);
                // TCPclient sends what 2 for the connect result and what 1 for each read, so
                // anything other than 2 is decoded as received data below.
                if (msg.what == 2) {
                    // The connection result. Status 1 means the socket could not be opened.
                    // Status 2 means the streams are ready.
                    startS.setEnabled(true);
                    if (TCPclient.getConStatusEsp8266() == 1) {
                        Toast toast1 = Toast.makeText(MainActivity.this, "NO IP OR PORT", Toast.LENGTH_SHORT);
                        toast1.show();
                    } else {
                        Toast toast1 = Toast.makeText(MainActivity.this, "OK IP AND PORT", Toast.LENGTH_SHORT);
                        toast1.show();
                        // The label now reads DISCON, so the next press of startS disconnects; on
                        // failure it stays CON and a new press tries again.
                        startS.setText("DISCON");
                    }
                    return;
                }
                // obj is TCPclient's fixed 100-byte buffer and arg1 the count read into it; only
                // those bytes are decoded, using the platform default charset.
                byte[] inData = (byte[]) msg.obj;
                String received = new String(inData, 0, msg.arg1);
                recText.setText(received);
            }
        };

    }


    @Override
    public void onClick(View v) {

        try {
            switch (v.getId()) {
                case R.id.button:
                    // getBytes uses the platform default charset, and the bytes are only handed to
                    // TCPclient's static buffer for the background loop to write on a later pass.
                    String stringToConvert = sendText.getText().toString();
                    byte[] theByteArray = stringToConvert.getBytes();
                    TCPclient.sendDataEsp8266(theByteArray);
                    break;
                case R.id.button3:
                    // Each command box must hold one signed decimal byte from -128 to 127; "127"
                    // sends a single byte of value 127, while "200" throws and ends in the catch
                    // below.
                    byte[] comArray1 = {Byte.parseByte(com1.getText().toString())};
                    TCPclient.sendDataEsp8266(comArray1);
                    break;
                case R.id.button4:
                    byte[] comArray2 = {Byte.parseByte(com2.getText().toString())};
                    TCPclient.sendDataEsp8266(comArray2);
                    break;
                case R.id.button5:
                    byte[] comArray3 = {Byte.parseByte(com3.getText().toString())};
                    TCPclient.sendDataEsp8266(comArray3);
                    break;
                case R.id.button6:
                    byte[] comArray4 = {Byte.parseByte(com4.getText().toString())};
                    TCPclient.sendDataEsp8266(comArray4);
                    break;
                case R.id.button7:
                    byte[] comArray5 = {Byte.parseByte(com5.getText().toString())};
                    TCPclient.sendDataEsp8266(comArray5);
                    break;
                case R.id.button8:
                    byte[] comArray6 = {Byte.parseByte(com6.getText().toString())};
                    TCPclient.sendDataEsp8266(comArray6);
                    break;
                case R.id.button11:
                    // The label text is the connection state, set to DISCON by tcpHandler on
                    // success and back to CON on disconnect or onStop.
                    if(startS.getText().toString().equals("CON")) {
                        WifiManager mainWifi;

                        mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo currentWifi = mainWifi.getConnectionInfo();
                        // getSSID returns the name wrapped in double quotes when it is valid
                        // UTF-8, so typing ESP matches the reported "ESP" with its quotes.
                        if (!currentWifi.getSSID().equals("\"" + name.getText().toString() + "\"")) {

                            Toast toast = Toast.makeText(this, "NO NAME", Toast.LENGTH_SHORT);
                            toast.show();

                        } else {

                            Toast toast = Toast.makeText(this, "OK NAME", Toast.LENGTH_SHORT);
                            toast.show();
                            // Integer.parseInt throws here before any task exists; a parsed port
                            // outside 0 to 65535, such as 70000, instead fails inside the task and
                            // comes back as status 1.
                            newClient = new TCPclient(ip.getText().toString(), Integer.parseInt(port.getText().toString()), tcpHandler);
                            newClient.execute();
                            // The background task reports the connection result to tcpHandler; until
                            // then the screen stays free and CON can't be pressed again.
                            startS.setEnabled(false);
                        }
                    }
                    else
                    {
                        // This only sets workState to 0; the background loop sees it on its next
                        // pass, then flushes and closes the socket itself.
                        TCPclient.closeClientEsp8266();
                        startS.setText("CON");
                    }
                    break;

                default:
                    break;
            }
        } catch (NumberFormatException e) {
            // Byte.parseByte and Integer.parseInt throw on empty or non-numeric text, and on a
            // number out of range, so nothing is sent or opened.
            Toast toast = Toast.makeText(this, v == startS ? "NO IP OR PORT" : "NO COMMAND", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    @ Override
    protected void onStop(){
        super.onStop();
        // Leaving the screen ends the link and resets the label, so on return startS offers CON
        // again.
        TCPclient.closeClientEsp8266();
        startS.setText("CON");
        if(newClient!=null)
        {
            newClient = null;
        }
    }

}

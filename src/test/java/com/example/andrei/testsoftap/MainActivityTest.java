package com.example.andrei.testsoftap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Drives the screen as a user would, with a loopback ServerSocket standing as the module. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ServerSocket module;
    private Socket peer;
    /** CON's busy wait can't be interrupted, so a test stuck in it ends the whole run. */
    private final Thread watchdog = new Thread(() -> {
        try {
            Thread.sleep(60000);
            System.err.println("A test ran over 60 s: CON's wait for the connection never ended");
            Runtime.getRuntime().halt(1);
        } catch (InterruptedException testEnded) {
            // the test ended in time
        }
    });

    @Before
    public void setUp() throws IOException {
        watchdog.start();
        module = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        module.setSoTimeout(5000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("robot");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void tearDown() throws IOException {
        TCPclient.closeClientEsp8266();
        module.close();
        watchdog.interrupt();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String label() {
        return ((Button) activity.findViewById(R.id.button11)).getText().toString();
    }

    private void pressCon(String wifiName, int port) {
        type(R.id.editText14, wifiName);
        type(R.id.editText15, "127.0.0.1");
        type(R.id.editText16, String.valueOf(port));
        activity.findViewById(R.id.button11).performClick();
    }

    private void connect() throws IOException {
        pressCon("robot", module.getLocalPort());
        peer = module.accept();
        peer.setSoTimeout(5000);
    }

    /** Runs the main looper until textView4 no longer shows {@code before}, for 5 s at most. */
    private String shownAfter(String before) throws InterruptedException {
        TextView shown = activity.findViewById(R.id.textView4);
        for (int i = 0; i < 250 && shown.getText().toString().equals(before); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown.getText().toString();
    }

    @Test
    public void conConnectsToModule() throws IOException {
        connect();
        assertEquals("OK IP AND PORT", ShadowToast.getTextOfLatestToast());
        assertEquals("DISCON", label());
    }

    @Test
    public void conRefusesWrongWifiNameOrClosedPort() throws IOException {
        pressCon("other", module.getLocalPort());
        assertEquals("NO NAME", ShadowToast.getTextOfLatestToast());
        assertEquals("CON", label());

        int closedPort = module.getLocalPort();
        module.close();
        pressCon("robot", closedPort);
        assertEquals("NO IP OR PORT", ShadowToast.getTextOfLatestToast());
        assertEquals("CON", label());
    }

    /** Were the status flags not volatile, CON would spin forever here. */
    @Test
    public void conWaitsForSlowModule() throws IOException {
        // Fill the module's accept queue so that the app's connect hangs until it is drained.
        try {
            while (true) {
                new Socket().connect(new InetSocketAddress(module.getInetAddress(), module.getLocalPort()), 500);
            }
        } catch (SocketTimeoutException full) {
            // the queue is full
        }
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                while (true) {
                    module.accept();
                }
            } catch (IOException | InterruptedException closed) {
                // the test is over
            }
        }).start();
        pressCon("robot", module.getLocalPort());
        assertEquals("OK IP AND PORT", ShadowToast.getTextOfLatestToast());
        assertEquals("DISCON", label());
    }

    @Test
    public void showsOnlyWhatModuleSent() throws Exception {
        connect();
        peer.getOutputStream().write("OK".getBytes());
        assertEquals("OK", shownAfter(""));
        peer.getOutputStream().write("GO".getBytes());
        assertEquals("GO", shownAfter("OK"));
    }
}

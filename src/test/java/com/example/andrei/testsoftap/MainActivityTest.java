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
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Drives the screen as a user would, with a loopback ServerSocket standing as the module. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;
    private ServerSocket module;
    private Socket peer;

    @Before
    public void setUp() throws IOException {
        module = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        module.setSoTimeout(5000);
        activity = controller.setup().get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("robot");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void tearDown() throws Exception {
        // The next test's task would queue behind one that is still running.
        TCPclient.closeClientEsp8266();
        if (activity.newClient != null) {
            activity.newClient.get(5, TimeUnit.SECONDS);
        }
        module.close();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String label() {
        return ((Button) activity.findViewById(R.id.button11)).getText().toString();
    }

    private void pressCon(String wifiName, String port) {
        type(R.id.editText14, wifiName);
        type(R.id.editText15, "127.0.0.1");
        type(R.id.editText16, port);
        activity.findViewById(R.id.button11).performClick();
    }

    /** Runs the main looper until {@code done} holds, for 5 s at most. */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until CON is on again, for 5 s at most, and returns the last toast. */
    private String conResult() throws InterruptedException {
        idleUntil(activity.findViewById(R.id.button11)::isEnabled);
        return ShadowToast.getTextOfLatestToast();
    }

    private void connect() throws Exception {
        pressCon("robot", String.valueOf(module.getLocalPort()));
        peer = module.accept();
        peer.setSoTimeout(5000);
        conResult();
    }

    /**
     * The next byte the module gets that is not a zero keep-alive byte, or -1 at the link's end; 0
     * if only keep-alive bytes come for 5 s.
     */
    private int readCommand() throws IOException {
        InputStream in = peer.getInputStream();
        long end = System.currentTimeMillis() + 5000;
        int b;
        do {
            b = in.read();
        } while (b == 0 && System.currentTimeMillis() < end);
        return b;
    }

    /** Runs the main looper until textView4 no longer shows {@code before}, for 5 s at most. */
    private String shownAfter(String before) throws InterruptedException {
        TextView shown = activity.findViewById(R.id.textView4);
        idleUntil(() -> !shown.getText().toString().equals(before));
        return shown.getText().toString();
    }

    @Test
    public void conConnectsToModule() throws Exception {
        connect();
        assertEquals("OK IP AND PORT", ShadowToast.getTextOfLatestToast());
        assertEquals("DISCON", label());
    }

    @Test
    public void conRefusesWrongWifiNameOrPort() throws Exception {
        pressCon("other", String.valueOf(module.getLocalPort()));
        assertEquals("NO NAME", conResult());
        assertEquals("CON", label());

        pressCon("robot", "");
        assertEquals("NO IP OR PORT", conResult());
        assertEquals("CON", label());

        String closedPort = String.valueOf(module.getLocalPort());
        module.close();
        pressCon("robot", closedPort);
        assertEquals("NO IP OR PORT", conResult());
        assertEquals("CON", label());
    }

    /** CON leaves the screen free while the module is slow, and shows the result once it answers. */
    @Test
    public void conWaitsForSlowModule() throws Exception {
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
        pressCon("robot", String.valueOf(module.getLocalPort()));
        assertEquals("OK NAME", ShadowToast.getTextOfLatestToast());
        assertEquals("OK IP AND PORT", conResult());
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

    @Test
    public void sendSendsTypedText() throws Exception {
        connect();
        type(R.id.editText, "hello");
        activity.findViewById(R.id.button).performClick();
        byte[] got = new byte[5];
        for (int i = 0; i < got.length; i++) {
            got[i] = (byte) readCommand();
        }
        assertEquals("hello", new String(got));
    }

    @Test
    public void commandButtonSendsOneByte() throws Exception {
        connect();
        activity.findViewById(R.id.button5).performClick();
        assertEquals("NO COMMAND", ShadowToast.getTextOfLatestToast());
        type(R.id.editText5, "-5");
        activity.findViewById(R.id.button5).performClick();
        assertEquals(0xFB, readCommand());
    }

    @Test
    public void idleLinkGetsZeroByte() throws Exception {
        connect();
        assertEquals(0, peer.getInputStream().read());
    }

    @Test
    public void disconAndStopEndLink() throws Exception {
        connect();
        activity.findViewById(R.id.button11).performClick();
        assertEquals("CON", label());
        assertEquals(-1, readCommand());

        connect();
        controller.pause().stop();
        assertEquals("CON", label());
        assertEquals(-1, readCommand());
    }
}

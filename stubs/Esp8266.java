// Stand-in for the robot's ESP8266 Wi-Fi module (a device, not rebuilt here), so that the app can
// be run by hand. Run it with `java stubs/Esp8266.java PORT`: it listens on 127.0.0.1:PORT, takes
// one link at a time, prints what each link sends and sends it back, leaving out the zero bytes
// that the app sends to keep the link alive.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class Esp8266 {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket link = server.accept()) {
                    System.out.println("link from " + link.getRemoteSocketAddress());
                    serve(link);
                } catch (IOException e) {
                    System.out.println("link broken: " + e.getMessage());
                }
            }
        }
    }

    private static void serve(Socket link) throws IOException {
        InputStream in = link.getInputStream();
        byte[] chunk = new byte[1024];
        long zeros = 0;
        for (int n; (n = in.read(chunk)) != -1; ) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < n; i++) {
                if (chunk[i] == 0) {
                    zeros++;
                } else {
                    data.write(chunk[i]);
                }
            }
            byte[] got = data.toByteArray();
            if (got.length > 0) {
                System.out.println("got \"" + new String(got) + "\" bytes " + Arrays.toString(got));
                link.getOutputStream().write(got);
            }
        }
        System.out.println("link ended, after " + zeros + " keep-alive zero bytes");
    }
}

package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Stand-in for the NTP server (ntp.example): answers on UDP 127.0.0.1:123 with this machine's
 * clock, the client's transmit time copied as the originate time.
 */
final class NtpStub {
    private NtpStub() {
    }

    static void install() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        Thread thread = new Thread(() -> serve(socket), "NtpStub");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(DatagramSocket socket) {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = System.currentTimeMillis();
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = 0x1C; // version 3, server mode
                buffer[1] = 1; // stratum
                writeTime(buffer, 32, received);
                writeTime(buffer, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(buffer, buffer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** NTP time: seconds since 1900, then the 32-bit fraction of a second. */
    private static void writeTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}

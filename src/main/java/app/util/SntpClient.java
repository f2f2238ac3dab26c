/*
 * Estimates how far the local clock is from an NTP server's clock through one SNTP exchange over
 * UDP. queryOffset sends a 48-byte packet carrying the local send time, reads the server's
 * timestamps back from the same buffer, and stores the offset in milliseconds for getOffset to
 * return. The offset stays 0 until a query succeeds and is left unchanged by a failed one. The
 * helpers convert between Java millisecond time and NTP's 64-bit seconds-plus-fraction format.
 */
package app.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient
{
    /**
     * Estimated server time minus local time in milliseconds; a positive value means the server is
     * ahead.
     */
    private long offset;

    private long readUInt32(byte[] buffer, int offset)
    {
        int b1 = buffer[offset];
        int b2 = buffer[offset + 1];
        int b3 = buffer[offset + 2];
        int b4 = buffer[offset + 3];

        // Java bytes are signed, so byte 0xFF reads as -1; this maps it to 255 before shifting,
        // the same result as b & 0xFF.
        b1 = (b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 128 : b1;
        b2 = (b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 128 : b2;
        b3 = (b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 128 : b3;
        b4 = (b4 & 0x80) == 0x80 ? (b4 & 0x7F) + 128 : b4;

        return ((long) b1 << 24) + ((long) b2 << 16) + ((long) b3 << 8) + (long) b4;
    }

    private long readTimestamp(byte[] buffer, int offset)
    {
        // Subtracts the offset between the NTP era and the Unix epoch from the seconds, then
        // scales the 32-bit fraction to milliseconds: 0x80000000 becomes 500 ms.
        return (readUInt32(buffer, offset) - 2208988800L) * 1000 + (readUInt32(buffer, offset + 4) * 1000) / 0x100000000L;
    }

    private void writeTimestamp(byte[] buffer, int offset, long time)
    {
        long seconds = time / 1000;
        long milliseconds = time - seconds * 1000;

        seconds = seconds + 2208988800L;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);

        // Inverse of the fraction read: 500 ms gives 0x80000000, whose top three bytes 0x80, 0x00
        // and 0x00 are written.
        long fraction = milliseconds * 0x100000000L / 1000;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);

        // Lowest fraction byte is filled with a random value
        double v = Math.random();
        int low = (int)(v * 255);
        buffer[offset++] = (byte) (low >> 0);
    }

    public long getOffset()
    {
        return offset;
    }

    public boolean queryOffset(String ntpServerHost, int timeout)
    {
        byte[] buffer = new byte[48]; // 48 byte packet
        int ntpPort = 123;
        DatagramSocket socket = null;

        try
        {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            InetAddress ntpServerAddress = InetAddress.getByName(ntpServerHost);

            // send request
            DatagramPacket sendPacket = new DatagramPacket(buffer, buffer.length, ntpServerAddress, ntpPort);
            buffer[0] = 0x1B;
            long requestTicks = System.currentTimeMillis();
            long requestTime = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTicks); // Transmit Timestamp
            socket.send(sendPacket);

            // get response
            DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
            socket.receive(receivePacket);

            // Arrival time is derived from the monotonic elapsedRealtime delta, so a wall-clock
            // change during the exchange does not skew it.
            long responseTicks = requestTicks + (SystemClock.elapsedRealtime() - requestTime);
            // The receive reuses buffer, so these reads see the server's reply; its originate
            // field echoes the transmit time written above.
            long originTime = readTimestamp(buffer, 24); // Originate Timestamp
            long receiveTime = readTimestamp(buffer, 32); // Receive Timestamp
            long transmitTime = readTimestamp(buffer, 40); // Transmit Timestamp
            // Averages the two one-way differences: origin 1000, receive 1600, transmit 1610 and
            // arrival 1020 give (600 + 590) / 2 = 595.
            offset = ((receiveTime - originTime) + (transmitTime - responseTicks)) / 2;

            return true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (socket != null)
            {
                socket.close();
            }
        }

        // Reached only when an exception was swallowed above, such as a receive timeout after
        // timeout ms; offset keeps its previous value.
        return false;
    }
}

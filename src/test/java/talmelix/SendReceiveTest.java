package talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The send / receive loop on loopback, with a remote device bound to 127.0.0.2
 */
public class SendReceiveTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own SendReceive and a
     * thread that has not been started yet; a Thread can be started only once.
     */
    SendReceive sr = new SendReceive();
    Thread th = new Thread(sr);
    DatagramSocket device;

    /**
     * Wrapping each getter as a Callable lets waitFor poll any of the three texts the same way.
     */
    final Callable<String> status = new Callable<String>() {
        public String call() {
            return sr.GetStatus();
        }
    };
    final Callable<String> current = new Callable<String>() {
        public String call() {
            return sr.GetCurrent();
        }
    };
    final Callable<String> historic = new Callable<String>() {
        public String call() {
            return sr.GetHistoric();
        }
    };

    /** Polls the source until what it shows holds the pattern, fails when the seconds run out */
    static void waitFor(Callable<String> source, String pattern, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String shown = source.call();
        // A null text counts as not shown yet. find matches anywhere in the text, so callers end
        // patterns with \n or anchor them to pin down a whole line.
        while (shown == null || !Pattern.compile(pattern).matcher(shown).find()) {
            // The deadline is checked only after a miss, so a match made late still passes.
            if (System.currentTimeMillis() > end) {
                fail("'" + pattern + "' not shown in: " + shown);
            }
            Thread.sleep(50);
            shown = source.call();
        }
    }

    void start(String expectedStatus) throws Exception {
        th.start();
        waitFor(status, expectedStatus, 5);
        device = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
    }

    static void send(DatagramSocket device, String msg, int port) throws Exception {
        // msg.length() is used as the byte count, which matches getBytes() only for single-byte
        // characters.
        device.send(new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getByName("127.0.0.1"), port));
    }

    @AfterEach
    void stop() throws Exception {
        sr.DoExit();
        // join returns after 5 seconds even if the thread is still running, and the test does not
        // fail.
        th.join(5000);
        if (device != null) {
            device.close();
        }
    }

    @Test
    void hearsDeviceBroadcastsOneLinePerAddress() throws Exception {
        start("Sent broadcast number");
        send(device, "BCAST 7", 31110);
        waitFor(current, "127.0.0.2 BCAST 7\n", 5);
        send(device, "BCAST 8", 31110);
        waitFor(current, "127.0.0.2 BCAST 8\n", 5);
        // A second broadcast from the same address replaces the first line rather than adding
        // another.
        assertFalse(sr.GetCurrent().contains("127.0.0.2 BCAST 7"));
    }

    @Test
    void repliesOnlyWhileAsked() throws Exception {
        start("Sent broadcast number");
        // With this timeout, a missing reply fails the test instead of blocking forever.
        device.setSoTimeout(5000);
        DatagramPacket reply = new DatagramPacket(new byte[300], 300);
        sr.SetMakeReplies(true);
        send(device, "BCAST 8", 31110);
        device.receive(reply);
        assertEquals("REPLY to BCAST 8 from 127.0.0.2", new String(reply.getData(), 0, reply.getLength()));

        sr.SetMakeReplies(false);
        send(device, "BCAST 9", 31110);
        // Waiting until BCAST 9 is listed shows it was handled before the test starts listening
        // for a reply. Silence for one second then counts as no reply.
        waitFor(current, "127.0.0.2 BCAST 9\n", 5);
        device.setSoTimeout(1000);
        try {
            device.receive(reply);
            fail("replied while not asked: " + new String(reply.getData(), 0, reply.getLength()));
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    void listsRepliesApartFromBroadcasts() throws Exception {
        start("Sent broadcast number");
        send(device, "BCAST 3", 31110);
        waitFor(current, "127.0.0.2 BCAST 3\n", 5);
        // A datagram sent to 32110 is listed as a reply, next to the broadcast line that is
        // already there.
        send(device, "REPLY to BCAST 3 from 127.0.0.1", 32110);
        waitFor(current, "127.0.0.2 REPLY to BCAST 3 from 127.0.0.1\n", 5);
        assertTrue(sr.GetCurrent().contains("127.0.0.2 BCAST 3\n"));
    }

    @Test
    void silentSenderMovesToHistoricAndBack() throws Exception {
        start("Sent broadcast number");
        send(device, "BCAST 5", 31110);
        waitFor(current, "127.0.0.2 BCAST 5", 5);
        // Allows up to 60 seconds for a silent sender to move from current to historic.
        waitFor(historic, "127.0.0.2 BCAST 5", 60);
        assertFalse(sr.GetCurrent().contains("127.0.0.2"));
        send(device, "BCAST 6", 31110);
        waitFor(current, "127.0.0.2 BCAST 6", 5);
    }

    @Test
    void takenPortAbortsWithBindFailed() throws Exception {
        // Holding 32110 first makes SendReceive's bind fail. finally frees the port even if the
        // status never appears.
        DatagramSocket taken = new DatagramSocket(32110);
        try {
            start("BIND failed, aborted");
        } finally {
            taken.close();
        }
    }

}

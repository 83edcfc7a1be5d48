package talmelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The real window under xvfb, its loop broadcasting on loopback
 */
public class TalmeLixTest {

    static void fire(final ButtonBase control) {
        // Controls must be fired on the FX thread. runLater returns at once, so the effects are
        // checked by polling.
        Platform.runLater(new Runnable() {
            public void run() {
                control.fire();
            }
        });
    }

    @Test
    void windowShowsTheLoopResetsAndExits() throws Exception {
        final TalmeLix app = new TalmeLix();
        // The FutureTask lets the test thread wait until start has run. get throws on an error, or
        // after 10 seconds.
        FutureTask<Void> shown = new FutureTask<Void>(new Runnable() {
            public void run() {
                app.start(new Stage());
            }
        }, null);
        // Platform.startup can be called only once per JVM.
        Platform.startup(shown);
        shown.get(10, TimeUnit.SECONDS);
        Callable<String> window = new Callable<String>() {
            public String call() {
                return app.status.getText() + "\n" + app.current.getText();
            }
        };
        // Anchored so the window shows exactly the status line and the loop's own broadcast,
        // marked LOCAL.
        SendReceiveTest.waitFor(window, "^Sent broadcast number 2\n127.0.0.1 BCAST 1 \\(LOCAL\\)\n$", 10);
        fire(app.makeReplies);
        DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        SendReceiveTest.send(device, "BCAST 7", 31110);
        SendReceiveTest.waitFor(window, "127.0.0.2 BCAST 7\n", 10);
        // \d+ because the broadcast number has moved on by the time the reply is made.
        SendReceiveTest.waitFor(window, "127.0.0.1 REPLY to BCAST \\d+ from 127.0.0.1 \\(LOCAL\\)", 10);
        device.close();

        // The device's line is gone for good, the numbering starts again
        fire(app.reset);
        SendReceiveTest.waitFor(window, "^Sent broadcast number 2\n127.0.0.1 BCAST 1 \\(LOCAL\\)\n"
                + "127.0.0.1 REPLY to BCAST 1 from 127.0.0.1 \\(LOCAL\\)\n$", 10);

        fire(app.exit);
        app.th.join(5000);
        assertFalse(app.th.isAlive());
        assertTrue(app.sr.sndSock.isClosed() && app.sr.rcvSock.isClosed());
    }

}

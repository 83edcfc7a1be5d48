/*
 * Sends a numbered UDP broadcast, collects the broadcasts and replies it hears from other hosts,
 * and turns them into two text lists for display. run loops until asked to exit. When a reset is
 * requested it reopens both sockets, reloads the local addresses and clears the table. On every
 * pass it sends one broadcast, listens on both sockets and rebuilds the current and historic
 * strings. Other threads steer the loop only through the flag setters and read its results through
 * the getters.
 */
package talmelix;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Runs the send / receive loop
 */
public class SendReceive implements Runnable {

    /**
     * Broadcasts are sent to this port and rcvSock binds it, so copies of this program hear each
     * other; replies go back to the sender's localPort.
     */
    private final int targetPort = 31110;
    private final int localPort = 32110;

    /**
     * Read once per loop pass; when true, each broadcast received is answered.
     */
    private Boolean makeReplies;
    /**
     * Starts true so the first pass opens the sockets.
     */
    private Boolean reset;
    /**
     * Keeps the first reset from closing sockets that were never opened.
     */
    private Boolean firstPass;
    private Boolean exit;

    /**
     * sndSock sends broadcasts from localPort and receives the replies to them; rcvSock listens on
     * targetPort for broadcasts and sends replies from there.
     */
    DatagramSocket sndSock;
    DatagramSocket rcvSock;

    /**
     * Snapshots polled by the GUI: the last status text, the entries heard recently, and the
     * entries gone stale.
     */
    private String status;
    private String current;
    private String historic;

    /**
     * Broadcast sequence number: 1 to 9999, then wraps to 0.
     */
    private int bNum;

    private int numLocalAddresses;
    /**
     * Holds at most 20 addresses; any beyond that are dropped.
     */
    private final String[] localAddresses = new String[20];

    /**
     * Number of used slots in the parallel message arrays below, set to 0 on reset.
     */
    private int numMsgs;

    // Each message recorded:
    // String of last received message
    // String of IP address of original sender
    // Boolean flag true if by local host
    // Boolean flag true if pure reply (non-broadcast) message
    // Int counter = laps left before the message is considered stale
    private final String recMsg[] = new String[40];
    /**
     * All five arrays share the index j. An entry is keyed by sender address plus isReply, so one
     * host can hold a broadcast entry and a separate reply entry. There are 40 slots.
     */
    private final String recIp[] = new String[40];
    private final Boolean isLocal[] = new Boolean[40];
    private final Boolean isReply[] = new Boolean[40];
    private final int freshness[] = new int[40];

    /**
     * Taken from the talmelix.broadcast system property, defaulting to the limited broadcast
     * address.
     */
    static InetAddress bcastIP;

    public void run() {

        makeReplies = false;
        reset = true;
        firstPass = true;
        exit = false;

        try {
            bcastIP = InetAddress.getByName(System.getProperty("talmelix.broadcast", "255.255.255.255"));
        } catch (UnknownHostException ex) {
            status = "Failed to get broadcast address, aborted";
            Thread.currentThread().interrupt();
        }

        // The exit flag is checked only at the top of a pass, so exiting waits for the current
        // send and receive round to end.
        while (true) {
            if (exit) {
                status = "Exiting ...";
                sndSock.close();
                rcvSock.close();
                return;
            }
            if (reset) {
                // Old sockets must be closed before OpenSockets binds the same fixed ports again.
                if (!firstPass) {
                    sndSock.close();
                    rcvSock.close();
                }
                firstPass = false;
                OpenSockets();
                GetLocalAddresses();
                // Dropping numMsgs to 0 discards every entry; old slot contents are overwritten as
                // slots are reused.
                numMsgs = 0;
                bNum = 0;
                reset = false;
                status = "Reseting ...";
                current = "";
                historic = "";
            }
            SendBroadcast();
            ReceiveMessages();
            BuildLists();
        }
    }

    /**
     * The 100 ms timeouts make each receive return even when nothing arrives, so the loop keeps
     * cycling. setBroadcast is needed to send to the broadcast address.
     */
    void OpenSockets() {

        try {
            sndSock = new DatagramSocket(localPort);
            rcvSock = new DatagramSocket(targetPort);
        } catch (SocketException ex) {
            status = "BIND failed, aborted";
            Thread.currentThread().interrupt();
        }

        try {
            sndSock.setBroadcast(true);
            sndSock.setSoTimeout(100);
            rcvSock.setSoTimeout(100);
            sndSock.setReuseAddress(true);
            rcvSock.setReuseAddress(true);
        } catch (SocketException ex) {
            status = "Socket setup failed, aborted";
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Collects the text form of every address on every interface. The list is matched exactly
     * against packet source strings to flag traffic from this host, which also hears its own
     * broadcasts.
     */
    void GetLocalAddresses() {
        numLocalAddresses = 0;
        Enumeration e;
        try {
            e = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            status = "Failed to get local addresses, aborted";
            Thread.currentThread().interrupt();
            return;
        }
        while(e.hasMoreElements()) {
            NetworkInterface n = (NetworkInterface) e.nextElement();
            Enumeration ee = n.getInetAddresses();
            while (ee.hasMoreElements() && numLocalAddresses < localAddresses.length) {
                InetAddress i = (InetAddress) ee.nextElement();
                localAddresses[numLocalAddresses] = i.getHostAddress();
                numLocalAddresses++;
            }
        }
    }

    void SendBroadcast() {

        bNum++;
        // Example: after 9999 the count becomes 10000, is reset to 0, and "BCAST 0" is sent,
        // followed by "BCAST 1".
        if (bNum > 9999) {
            bNum = 0;
        }
        String msg = "BCAST " + bNum;
        DatagramPacket request = new DatagramPacket(msg.getBytes(), msg.length(), bcastIP, targetPort);

        try {
            sndSock.send(request);
        } catch (IOException ex) {
            status = "Failed to send broadcast, aborted";
            Thread.currentThread().interrupt();
        }

        status = "Sent broadcast number " + bNum;
    }

    /**
     * Runs ten rounds. Each waits up to 100 ms on rcvSock for a broadcast and then up to 100 ms on
     * sndSock for a reply, so a pass takes at most about 2 s and handles at most ten of each kind.
     */
    void ReceiveMessages() {

        // One buffer is shared by both packets. Each payload is copied into a String before the
        // next receive reuses it, and anything past 300 bytes is cut off.
        byte[] data = new byte[300];

        for (int i = 0; i < 10; i++) {
            DatagramPacket msg = new DatagramPacket(data, data.length);
            Boolean received = true;
            try {
                rcvSock.receive(msg);
            } catch (SocketTimeoutException ex) {
                received = false;
            } catch (IOException ex) {
                status = "Failed to receive broadcast, aborted";
                Thread.currentThread().interrupt();
            }
            if (received) {
                // Broadcast message sent by either remote device or local host 
                int j;
                String receivedIP = msg.getAddress().getHostAddress();
                // Reply entries are skipped so a host's broadcast entry stays separate. With no
                // match, j ends equal to numMsgs.
                for (j = 0; j < numMsgs; j++) {
                    if (isReply[j]) {
                        continue;
                    }
                    if (receivedIP.compareTo(recIp[j]) == 0) {
                        break;
                    }
                }
                // j reaches 40 only when the table is full and the sender is new; the packet is
                // then ignored.
                if (j < recMsg.length) {
                    if (j == numMsgs) {
                        // New message
                        isReply[j] = false;
                        recIp[j] = receivedIP;
                        isLocal[j] = false;
                        for (int l = 0; l < numLocalAddresses; l++) {
                            if (receivedIP.compareTo(localAddresses[l]) == 0) {
                                isLocal[j] = true;
                                break;
                            }
                        }
                        numMsgs++;
                    }
                    // Keeps only the latest text from this sender and marks it fresh for 10
                    // passes.
                    recMsg[j] = new String(msg.getData(), 0, msg.getLength());
                    freshness[j] = 10;
                    if (makeReplies) {
                        String frase = "REPLY to " + recMsg[j] + " from " + recIp[j];
                        DatagramPacket reply = new DatagramPacket(frase.getBytes(), frase.length(),
                                msg.getAddress(), msg.getPort());
                        try {
                            rcvSock.send(reply);
                        } catch (IOException ex) {
                            status = "Failed to send reply, aborted";
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
            DatagramPacket replyMsg = new DatagramPacket(data, data.length);
            received = true;
            try {
                sndSock.receive(replyMsg);
            } catch (SocketTimeoutException ex) {
                received = false;
            } catch (IOException ex) {
                status = "Failed to receive reply, aborted";
                Thread.currentThread().interrupt();
            }
            if (received) {
                // Reply to our broadcast
                int j;
                String receivedIP = replyMsg.getAddress().getHostAddress();
                // Matches the broadcast search above, but over reply entries only.
                for (j = 0; j < numMsgs; j++) {
                    if (!isReply[j]) {
                        continue;
                    }
                    if (receivedIP.compareTo(recIp[j]) == 0) {
                        break;
                    }
                }
                if (j < recMsg.length) {
                    if (j == numMsgs) {
                        // New reply
                        isReply[j] = true;
                        recIp[j] = receivedIP;
                        isLocal[j] = false;
                        for (int l = 0; l < numLocalAddresses; l++) {
                            if (receivedIP.compareTo(localAddresses[l]) == 0) {
                                isLocal[j] = true;
                                break;
                            }
                        }
                        numMsgs++;
                    }
                    recMsg[j] = new String(replyMsg.getData(), 0, replyMsg.getLength());
                    freshness[j] = 10;
                }
            }
        }
        // Age all freshness counters
        for (int j = 0; j < numMsgs; j++) {
            // A packet heard in a pass sets freshness to 10, and it ends that pass at 9. If the
            // host stays silent for 9 more passes it reaches 0 and moves to the historic list. The
            // guard stops it at 0.
            if (freshness[j] > 0) {
                freshness[j]--;
            }
        }
    }

    /**
     * Each line reads "ip text", with " (LOCAL)" added for this host's addresses, in table order.
     * Both strings are built locally and then assigned, so a reader never sees a half-built list.
     */
    void BuildLists() {

        String tmpC = "";
        String tmpH = "";

        for (int j = 0; j < numMsgs; j++) {
            String tmp = recIp[j] + " " + recMsg[j];
            if (isLocal[j]) {
                tmp += " (LOCAL)";
            }
            if (freshness[j] > 0) {
                tmpC += tmp + "\n";
            } else {
                tmpH += tmp + "\n";
            }
        }
        current = tmpC;
        historic = tmpH;
    }

    String GetStatus() {
        return status;
    }

    String GetCurrent() {
        return current;
    }

    String GetHistoric() {
        return historic;
    }

    void SetMakeReplies(Boolean doit) {
        makeReplies = doit;
    }

    void DoExit() {
        exit = true;
    }

    void DoReset() {
        reset = true;
    }

}

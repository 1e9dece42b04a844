/*
 * Starts the real program on a free port and fetches its report twice to check the VISITED line.
 */
package main;

import org.junit.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.*;

public class StartListenerTest {
    static String get(int port) throws Exception {
        try(InputStream in = new URL("http://localhost:" + port + "/").openStream()){
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
    
    @Test
    public void servesReportAndMarksItVisited() throws Exception {
        int port;
        // Port 0 asks the system for an unused port; the socket is closed so main can bind it.
        try(ServerSocket socket = new ServerSocket(0)){
            port = socket.getLocalPort();
        }
        // A long interval keeps the collector from marking a new sample unread during the test.
        StartListener.main(new String[]{String.valueOf(port), "3600"});
        String first = get(port);
        assertTrue(first, first.startsWith("CPU: "));
        assertTrue(first, first.contains("\nVISITED: false\n"));
        // The first request set the read flag, so the second report shows true.
        assertTrue(get(port).contains("\nVISITED: true\n"));
    }
}

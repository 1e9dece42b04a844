/*
 * Feeds parseStatistics a text sample split into [IO], [MEM], [CPU], [NETWORK], [LOAD] and [PS]
 * sections and checks the values it leaves on the shared Server. It also checks the rates
 * getInformation reports between two samples and how getApacheInformation reads a status page over
 * HTTP. Each test gets its own listener, collector and server, since JUnit makes a new instance
 * per test method.
 */
package main;

import com.sun.net.httpserver.HttpServer;
import data.Server;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class CollectThreadTest {
    StartListener listener = new StartListener();
    /**
     * The collector is built on this listener, so parsing writes into the same Server the tests
     * read through the server field.
     */
    CollectThread collect = new CollectThread(listener);
    Server server = listener.server;
    
    /**
     * Only the sda totals and the first network line's RX and TX bytes vary, so two calls differ
     * by exactly the counter increases a rate check needs.
     */
    static String sample(long sda_read, long sda_written, long received, long sent){
        return "[IO]\n"
            + "Device:            tps    kB_read/s    kB_wrtn/s    kB_read    kB_wrtn\n"
            + "sda              13.95       540.79       160.52     " + sda_read + "     " + sda_written + "\n"
            + "loop0             0.01         0.02         0.00         10          0\n"
            + "xvda              1.00         2.00         3.00       7000       8000\n"
            + "[MEM]\n"
            + "12:00:01 kbmemfree kbmemused  %memused kbbuffers  kbcached  kbcommit   %commit\n"
            + "12:00:02  23467000    598228      2.49     11692    411496    509892      4.14\n"
            + "Average:  23467000    598228      2.49     11692    411496    509892      4.14\n"
            + "             total       used       free     shared    buffers     cached\n"
            + "Mem:         24065        598      23467         10         11        401\n"
            + "-/+ buffers/cache:        186      23879\n"
            + "Swap:            0          0          0\n"
            + "[CPU]\n"
            + "Average:        all      1.00      0.20      0.50      0.10      0.30     97.90\n"
            + "[NETWORK]\n"
            + "          RX bytes:" + received + " (12.0 MB)  TX bytes:" + sent + " (20.4 KB)\n"
            + "          RX bytes:555 (0.0 MB)  TX bytes:666 (0.0 KB)\n"
            + "[LOAD]\n"
            + " 12:00:01 up 1 day,  3:04,  2 users,  load average: 0.50, 0.25, 0.10\n"
            + "load average: n/a, n/a, n/a\n"
            + "[PS]\n"
            + "120\n"
            + "4\n";
    }
    
    @Test
    public void parsesEverySection(){
        // Set beforehand so the final assertion shows that parsing clears the read flag.
        server.read = true;
        collect.parseStatistics(sample(550045, 163292, 12011485, 20498));
        // Three device lines are given but two drives are expected: loop0 is not kept, while sda
        // and xvda are, in input order.
        assertEquals(2, server.drive.size());
        assertEquals("sda", server.drive.get(0).drive);
        assertEquals(550045, server.drive.get(0).blocks_read);
        assertEquals(163292, server.drive.get(0).blocks_written);
        assertEquals("xvda", server.drive.get(1).drive);
        assertEquals(8000, server.drive.get(1).blocks_written);
        assertEquals(23467000, server.memory.memory_free);
        assertEquals(598228, server.memory.memory_used);
        assertEquals(11692, server.memory.memory_buffer);
        assertEquals(411496, server.memory.memory_cache);
        assertEquals(509892, server.memory.memory_commit);
        assertEquals(23879, server.memory.buffers_free);
        assertEquals(186, server.memory.buffers_used);
        assertEquals(1.00, server.cpu.user, 0.001);
        assertEquals(0.20, server.cpu.nice, 0.001);
        assertEquals(0.50, server.cpu.system, 0.001);
        assertEquals(0.10, server.cpu.iowait, 0.001);
        assertEquals(0.30, server.cpu.steal, 0.001);
        assertEquals(97.90, server.cpu.idle, 0.001);
        // Only the first RX/TX line is expected to count; the second line's 555 and 666 do not
        // appear.
        assertEquals(12011485, server.network.received);
        assertEquals(20498, server.network.sent);
        // The malformed second LOAD line leaves the first line's values.
        assertEquals(0.50, server.load_1, 0.001);
        assertEquals(0.25, server.load_5, 0.001);
        assertEquals(0.10, server.load_15, 0.001);
        assertEquals(120, server.ps);
        // The second PS line reads 4 while 3 is expected.
        assertEquals(3, server.ps_apache);
        assertFalse(server.read);
    }
    
    @Test
    public void parsesCurrentIfconfigLayout(){
        // Removes the old RX bytes: lines and inserts the newer layout, where each total follows
        // bytes after the packet count.
        collect.parseStatistics(sample(1, 2, 3, 4).replaceAll("  +RX bytes.*\n", "")
            .replace("[NETWORK]\n", "[NETWORK]\n        RX packets 251  bytes 9067140 (8.6 MiB)\n        TX packets 167  bytes 14469 (14.1 KiB)\n"));
        assertEquals(9067140, server.network.received);
        assertEquals(14469, server.network.sent);
        assertEquals(0.50, server.load_1, 0.001);
        assertEquals(120, server.ps);
    }
    
    @Test
    public void reportsRatesBetweenTwoSamples(){
        collect.parseStatistics(sample(550045, 163292, 12011485, 20498));
        String first = server.getInformation();
        // With no earlier sample the rates are expected as 0.00/s and 0.000KB/s.
        assertTrue(first, first.contains("HD: sda 550045 163292 0.00/s 0.00/s\n"));
        assertTrue(first, first.contains("0.000KB/s 0.000KB/s"));
        // Moving the stored time back by 10000 places the first sample about 10 seconds before the
        // second, giving a known interval for the rates.
        server.time -= 10000;
        collect.parseStatistics(sample(551045, 165292, 12111485, 30498));
        String second = server.getInformation();
        Matcher hd = Pattern.compile("HD: sda 551045 165292 (\\S+)/s (\\S+)/s\n").matcher(second);
        // The totals appear in millions of bytes: 12111485 gives 12.111 and 30498 gives 0.030.
        Matcher net = Pattern.compile("NET: 12111485 30498 12\\.111 0\\.030 (\\S+)KB/s (\\S+)KB/s").matcher(second);
        assertTrue(second, hd.find() && net.find());
        // 1000 kB and 2000 kB of disk, 100000 and 10000 bytes of network over about 10 seconds.
        assertEquals(100, Double.parseDouble(hd.group(1)), 1);
        assertEquals(200, Double.parseDouble(hd.group(2)), 2);
        // 100000 bytes over 10 seconds is 10000 bytes/s, expected as 10 within 0.1, so a KB here
        // is 1000 bytes; the tolerances absorb small timing differences.
        assertEquals(10, Double.parseDouble(net.group(1)), 0.1);
        assertEquals(1, Double.parseDouble(net.group(2)), 0.01);
    }
    
    /**
     * Volatile because the handler reads it on the HTTP server's thread while the test thread
     * changes it.
     */
    static volatile String status = "";
    
    @Test
    public void readsApacheStatus() throws Exception {
        HttpServer apache = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        apache.createContext("/server-status", exchange -> {
            byte[] body = status.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        apache.start();
        try {
            status = "127.0.0.1\nServerVersion: Apache/2.4\nTotal Accesses: 100\nTotal kBytes: 5\nBusyWorkers: 3\nIdleWorkers: 7\n";
            collect.getApacheInformation();
            assertEquals(100, server.apache_rps_total);
            // On the first reading both the total and the old count take the 100 accesses.
            assertEquals(100, server.apache_rps_old);
            assertEquals(3, server.apache_active);
            assertEquals(7, server.apache_idle);
            status = "Total Accesses: 150\nBusyWorkers: 1\nIdleWorkers: 9\n";
            collect.getApacheInformation();
            assertEquals(150, server.apache_rps_total);
            // The second reading updates the total to 150 and the worker counts, but the old count
            // is expected to stay at 100.
            assertEquals(100, server.apache_rps_old);
            assertEquals(1, server.apache_active);
            assertEquals(9, server.apache_idle);
        } finally {
            apache.stop(0);
        }
    }
}

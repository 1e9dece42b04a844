/*
 * Starts a collector thread and an HTTP server that share one listener, whose server object holds
 * the latest sample; every request on any path returns that object's text report as plain UTF-8
 * and then sets its read flag.
 */
package main;

import com.sun.net.httpserver.HttpServer;
import data.Server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class StartListener {
    public Server server = new Server();
    public int interval = 10;
    
    // Arguments: [port] [interval in seconds]; 8080 and 10 when left out.
    public static void main(String[] args) throws IOException {
        StartListener listener = new StartListener();
        // A non-numeric argument makes parseInt throw NumberFormatException before anything
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if(args.length > 1)
            listener.interval = Integer.parseInt(args[1]);
        new CollectThread(listener).start();
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", exchange -> {
            // The report is built before read is set, so each response shows the flag as it was
            // before this request.
            byte[] body = listener.server.getInformation().getBytes("UTF-8");
            listener.server.read = true;
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // The length is the UTF-8 byte count, which differs from the string length when
            // characters take more than one byte.
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()){
                out.write(body);
            }
        });
        // The server's own thread is not a daemon, so it keeps the program running.
        http.start();
        System.out.println("Listening on port " + port + ", sampling every " + listener.interval + " s");
    }
}

package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the licence server: a tiny HTTP server on this machine's loopback that refuses
 * every device (404). start() also points the app at it through the system property
 * rs.cc.license.server, the one setting that LicensingManager and LicenseVerify read.
 */
public class LicenseServerStub {
    public static final String SETTING = "rs.cc.license.server";

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(SETTING, "http://localhost:" + server.getAddress().getPort() + "/verify/check?id=");
        return server;
    }
}

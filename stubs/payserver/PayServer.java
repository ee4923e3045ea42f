/*
 * Stand-in for the pay SDK's server (billing server): an HTTP server on 127.0.0.1 that tests
 * start. It answers the app's SDK configuration and pay ways, makes orders with a pay page
 * address, and serves a page that says the order is unpaid. Nothing here ever pays an order:
 * only the page's answer through the app's JS interface does.
 */
package payserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PayServer {
    private final HttpServer server;
    private final String base;
    private int orders;
    /** The body of the last order request. */
    public volatile String lastOrder;

    public PayServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/config", ex -> answer(ex, "[{\"sdk_type\":57}]"));
        server.createContext("/pay/ways", ex -> answer(ex, "[14,17]"));
        server.createContext("/order/create", this::createOrder);
        server.createContext("/pay/page", ex -> answer(ex, "<html><body><p>Order unpaid.</p>"
                + "<button onclick=\"AndroidFunction.backKeydown()\">Back</button></body></html>"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void createOrder(HttpExchange ex) throws IOException {
        lastOrder = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject req = JsonParser.parseString(lastOrder).getAsJsonObject();
        String id = "T" + (++orders);
        JsonObject info = new JsonObject();
        info.addProperty("extra_pay_url", base + "/pay/page?order=" + id);
        JsonObject rsp = new JsonObject();
        rsp.addProperty("order_id", id);
        rsp.addProperty("sdk_type", req.get("pay_type").getAsInt() == 17 ? 57 : 3);
        rsp.add("sdk_info", info);
        answer(ex, rsp.toString());
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Each request is read from the accounts data file as it stood at start, since the file is parsed
 * once; the HTTP method is never checked, and any path under the base that matches none of the
 * routes finds no user and gets 404.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the bank's accounts backend: an HTTP server on this machine that serves, from a data
 * file of each user's accounts, {"Data":{"Account":[...]}} for accounts/{user},
 * payments/{user}/consent/{intent}, payable-accounts?userID={user} and, with every account it holds,
 * sharable-accounts. A user it does not hold gets 404.
 */
public class BackendStandIn {

    public static HttpServer start(URI base, Path dataFile) throws IOException {
        JSONObject accounts = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            JSONArray held;
            // Sharable-accounts is matched by the path suffix alone, so it answers for any path
            // that ends that way, whatever comes before it.
            if (exchange.getRequestURI().getPath().endsWith("/sharable-accounts")) {
                held = new JSONArray();
                for (String user : accounts.keySet()) {
                    accounts.getJSONArray(user).forEach(held::put);
                }
            } else {
                held = accounts.optJSONArray(user(exchange, base));
            }
            int status = held == null ? 404 : 200;
            System.out.println("backend: GET " + exchange.getRequestURI() + " -> " + status);
            JSONObject body = held == null ? new JSONObject().put("error", "no such user")
                    : new JSONObject().put("Data", new JSONObject().put("Account", held));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /**
     * The user that a request asks for, or null when the path is none of the backend's.
     */
    private static String user(HttpExchange exchange, URI base) throws UnsupportedEncodingException {
        String[] path = exchange.getRequestURI().getRawPath().substring(base.getPath().length()).split("/");
        if (path.length == 2 && path[1].equals("payable-accounts")) {
            for (NameValuePair parameter : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
                if (parameter.getName().equals("userID")) {
                    return parameter.getValue();
                }
            }
        } else if ((path.length == 3 && path[1].equals("accounts"))
                || (path.length == 5 && path[1].equals("payments") && path[3].equals("consent"))) {
            return URLDecoder.decode(path[2], StandardCharsets.UTF_8.name());
        }
        return null;
    }
}

/*
 * Runs one request through ProductsClientHandler.getProductDetails against a throwaway HTTP server
 * on the loopback address. The server decrypts the params query value with EncryptionUtil and
 * echoes three fields of the decrypted request as JSON. The test then asserts that the client sent
 * the expected requestURL, method and license identifier.
 */
package com.zoho.za.communityclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zoho.za.community.server.util.EncryptionUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductsClientHandlerTest {

    /** As the first call after a start, the client seals its request into the URL; a community server on this machine opens it and answers. */
    @Test
    void productDetailsRequestReachesTheServerSealedAndItsAnswerComesBack() throws Exception {
        // Port 0 lets the system pick a free port, which the client learns through the property
        // set below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/invoke", exchange -> {
            // The query is taken to start with params=, and the substring drops that prefix;
            // decoding restores percent-encoded characters before decryption.
            String sealed = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("params=".length()), StandardCharsets.UTF_8);
            byte[] body;
            try {
                JSONObject request = new JSONObject(EncryptionUtil.getDecryptedString(sealed));
                body = new JSONObject().put("requestURL", request.getString("requestURL")).put("method", request.getString("method"))
                        .put("LICENSE_IDENTIFIER", request.getString("LICENSE_IDENTIFIER")).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // A request that cannot be decrypted or lacks a field still gets a 200 answer, so
                // the test fails on its assertions rather than on a dropped connection.
                body = "{\"error\":\"undecryptable\"}".getBytes(StandardCharsets.UTF_8);
            }
            // The length is the byte count of the UTF-8 body, which sendResponseHeaders needs for
            // a fixed-length reply.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            System.setProperty("o365.community.url", "http://127.0.0.1:" + server.getAddress().getPort());

            JSONObject answer = ProductsClientHandler.getProductDetails(new JSONObject().put("LICENSE_IDENTIFIER", "L-42"));

            // optString does not throw on the error body, so a failed decryption is reported here,
            // with the whole answer as the message.
            assertEquals("/api/products", answer.optString("requestURL"), answer.toString());
            assertEquals("getProductDetails", answer.getString("method"));
            assertEquals("L-42", answer.getString("LICENSE_IDENTIFIER"));
        } finally {
            // Runs even when an assertion fails, so the port is freed at once.
            server.stop(0);
        }
    }
}

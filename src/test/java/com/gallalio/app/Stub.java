package com.gallalio.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import service.ServiceStub;

/** The server stand-in, started once on the port that ax.base names, and its family side. */
final class Stub {
    private static ServiceStub server;

    static synchronized String base() {
        String base = AxCallPoll.BASE;
        if (server == null) {
            server = new ServiceStub(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
            try { server.start(); } catch (RuntimeException e) { if (!(e.getCause() instanceof BindException)) throw e; }
        }
        return base;
    }

    static JSONObject post(String path, String json) throws Exception { return call("POST", path, json); }

    static JSONObject get(String path) throws Exception { return call("GET", path, null); }

    private static JSONObject call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return new JSONObject(b.toString(StandardCharsets.UTF_8));
    }

    /** A new call for token from the family side; answers its id. */
    static String call(String token, String caller) throws Exception {
        return post("/stub/call", new JSONObject().put("token", token).put("callerName", caller)
                .put("relation", "女儿").put("type", "voice").toString()).getJSONObject("data").getString("id");
    }
}

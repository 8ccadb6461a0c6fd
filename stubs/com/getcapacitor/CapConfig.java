/*
 * Stand-in for Capacitor's CapConfig (the real Android library cannot be built here). Reads
 * capacitor.config.json from the app's assets or from a folder and answers the server and user
 * agent settings the shell asks for. A missing or unparsable file gives a config with no server
 * URL.
 */
package com.getcapacitor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks each key up in the parsed JSON when asked; an unreadable or unparsable file leaves an
 * empty object, so every getter gives null.
 */
public class CapConfig {
    private static final String FILE_NAME = "capacitor.config.json";
    private final JSONObject json;

    private CapConfig(JSONObject json) {
        this.json = json;
    }

    public static CapConfig loadDefault(Context context) {
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            return parse(in);
        } catch (Exception e) {
            return new CapConfig(new JSONObject());
        }
    }

    public static CapConfig loadFromFile(Context context, String directory) {
        try (InputStream in = new FileInputStream(new File(directory, FILE_NAME))) {
            return parse(in);
        } catch (Exception e) {
            return new CapConfig(new JSONObject());
        }
    }

    private static CapConfig parse(InputStream in) throws IOException, org.json.JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int read; (read = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, read);
        }
        return new CapConfig(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
    }

    private String serverString(String key) {
        JSONObject server = json.optJSONObject("server");
        return server == null || !server.has(key) ? null : server.optString(key, null);
    }

    private String string(String key) {
        return json.has(key) ? json.optString(key, null) : null;
    }

    public String getServerUrl() {
        return serverString("url");
    }

    public String[] getAllowNavigation() {
        JSONObject server = json.optJSONObject("server");
        JSONArray list = server == null ? null : server.optJSONArray("allowNavigation");
        if (list == null) {
            return null;
        }
        String[] hosts = new String[list.length()];
        for (int i = 0; i < hosts.length; i++) {
            hosts[i] = list.optString(i);
        }
        return hosts;
    }

    /**
     * Reads only this top-level key, where Capacitor first checks android.overrideUserAgent.
     */
    public String getOverriddenUserAgentString() {
        return string("overrideUserAgent");
    }

    public String getAppendedUserAgentString() {
        return string("appendUserAgent");
    }
}

package com.renlalin.openvpn;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class XRayConfig {
    private final String template;
    public XRayConfig(String template) {
        this.template = template;
    }

    private JSONObject log() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("loglevel","info");
        return json;
    }

    private JSONObject inboundSocks() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("listen","127.0.0.1");
        // The port is stored as the string "26001"; it must stay equal to the port in
        // ProxyVPNInstance's SOCKS settings.
        json.put("port","26001");
        json.put("protocol","socks");
        json.put("settings", new JSONObject("{ \"udp\": true }"));
        return json;
    }

    public boolean writeConfig(String filename) {
        try {
            // replace() substitutes every occurrence, and a template without the placeholders is
            // written unchanged.
            String config = this.template.replace("%%log%%", log().toString()).replace("%%inbound%%", inboundSocks().toString());
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
                writer.write(config);
            }
            return true;
        } catch (JSONException | IOException e) {}
        return false;
    }
}

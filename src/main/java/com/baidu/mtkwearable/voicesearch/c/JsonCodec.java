/*
 * Turns JSON objects into UTF-8 bytes for frame payloads and back again; decode rejects a null
 * payload with an IOException instead of parsing it.
 */
package com.baidu.mtkwearable.voicesearch.c;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON payloads as UTF-8 text.
 */
public class JsonCodec {
    public static byte[] encode(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static JSONObject decode(byte[] data) throws IOException, JSONException {
        if (data == null) {
            throw new IOException("no payload");
        }
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}

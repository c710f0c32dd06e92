package com.baidu.mtkwearable.voicesearch.c;

import org.json.JSONObject;

/**
 * Serves the watch's requests for its command codes.
 */
public interface CommandHandler {
    int[] getCommandCodes();

    JSONObject invoke(int code, byte[] payload);
}

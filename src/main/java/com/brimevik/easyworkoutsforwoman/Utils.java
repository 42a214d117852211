package com.brimevik.easyworkoutsforwoman;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Reads the whole stream as UTF-8 text, closes it and parses it as one JSON object.
     */
    public static JSONObject parseJSONFile(InputStream is) throws IOException, JSONException {
        // The stream is closed even when a read fails. Input that is not one JSON object throws
        // JSONException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        // Bytes are decoded only after all are read, so a character split across two buffers stays
        // whole.
        return new JSONObject(out.toString("UTF-8"));
    }
}

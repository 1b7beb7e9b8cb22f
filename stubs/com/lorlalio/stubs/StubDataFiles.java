/*
 * Helper of the platform-service stand-ins (MaterialApiStub, AttachmentApiStub, BillTypeApiStub):
 * reads their JSON data files from the data directory (setting stubs.data-dir, stubs/data by
 * default), as UTF-8, again on every call.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class StubDataFiles {

    private StubDataFiles() {
    }

    /** The JSON list in dataDir/fileName; IOException when the file is missing or not a JSON list. */
    static JSONArray readArray(String dataDir, String fileName) throws IOException {
        Path path = Paths.get(dataDir == null || dataDir.trim().isEmpty() ? "stubs/data" : dataDir, fileName);
        if (!Files.isRegularFile(path)) {
            throw new IOException("data file not found: " + path.toAbsolutePath());
        }
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        try {
            JSONArray array = JSON.parseArray(text);
            return array == null ? new JSONArray() : array;
        } catch (RuntimeException e) {
            throw new IOException("data file is not a JSON list: " + path.toAbsolutePath() + " (" + e.getMessage() + ")", e);
        }
    }

    /** A JSON value read as an id: a number, or a string of digits; null otherwise. */
    static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (!s.isEmpty()) {
                try {
                    return Long.valueOf(s);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        return null;
    }
}

/*
 * Wraps a map of file attributes and classifies the entry by its st_ifmt value.
 */
package com.torlelin.iosinfra.afc;

import java.util.Map;

public class AFCFileInfo {

    private final Map<String, String> values;

    AFCFileInfo(Map<String, String> values) {
        this.values = values;
    }

    public boolean isDirectory() {
        // A missing st_ifmt key gives false here and in isFile.
        return "S_IFDIR".equals(values.get("st_ifmt"));
    }

    public boolean isFile() {
        return "S_IFREG".equals(values.get("st_ifmt"));
    }
}

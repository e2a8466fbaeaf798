/*
 * Maps a simulator udid to the Path of its web inspector.
 */
package com.torlelin.iosinfra.api.provider;

import java.nio.file.Path;

public interface SimulatorServicePathProvider {
    Path webinspector(String udid);
}

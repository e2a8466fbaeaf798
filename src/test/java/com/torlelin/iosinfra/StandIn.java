package com.torlelin.iosinfra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StandIn implements AutoCloseable {

    private static final Path DIR = Path.of("target", "stand-in").toAbsolutePath();

    private final Process process;

    private StandIn(Process process) {
        this.process = process;
    }

    public static StandIn start(String devicesJson, String... extraArgs) throws IOException {
        Files.createDirectories(DIR);
        Path devices = DIR.resolve("devices.json");
        Files.writeString(devices, devicesJson);
        List<String> command = new ArrayList<>(List.of("python3", "stubs/usbmuxd.py",
                "--socket", Path.of("target", "usbmuxd.sock").toAbsolutePath().toString(), "--devices", devices.toString()));
        command.addAll(Arrays.asList(extraArgs));
        // extraArgs follow the fixed arguments, and the script's stderr shows in the test output.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (!"ready".equals(line)) {
            process.destroy();
            throw new IOException("The stand-in did not start: " + line);
        }
        return new StandIn(process);
    }

    public static Path dir() {
        return DIR;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits for the process to exit, so it is gone when close returns.
        process.waitFor();
    }
}

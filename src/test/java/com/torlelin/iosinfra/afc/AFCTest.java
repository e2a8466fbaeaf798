/*
 * Tests file access end to end against the usbmuxd script run by StandIn, which is started once
 * for the class with one paired device. The device's crash-report, media and app folders are
 * subdirectories of StandIn.dir(), seeded with files whose content is their own path. Some tests
 * use AFCClient in-process through AppleDeviceStore; others run IOSCtl in a child JVM and check
 * its exit code and JSON output. Only the delete tests remove files, each in its own folder.
 */
package com.torlelin.iosinfra.afc;

import com.torlelin.iosinfra.StandIn;
import com.torlelin.iosinfra.api.provider.AppleDeviceStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AFCTest {
    private static final String UDID = "00008030-00AFC0AFC0AFC0AF";
    private static final Path DIR = StandIn.dir();
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Single quotes are swapped for double quotes to make the JSON valid.
        standIn = StandIn.start(("[{'udid': '" + UDID + "', 'paired': true, 'values': {'': {'DeviceName': 'A'}},"
                + " 'media': 'media', 'crash_reports': 'crash', 'apps': {'com.x': 'app'}}]").replace('\'', '"'));
        for (String f : List.of("crash/a.ips", "crash/Retired/b.ips", "media/f.txt", "media/d/g.txt",
                "app/c.txt", "app/Documents/d.txt")) {
            Files.createDirectories(DIR.resolve(f).getParent());
            Files.writeString(DIR.resolve(f), f);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /**
     * Runs IOSCtl's main in a new JVM on this test's class path and discards stderr. stdout is
     * read to the end before waitFor, and the exit code is checked with the output as the failure
     * message.
     */
    private static String ctl(int exit, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), "com.torlelin.iosinfra.api.cmd.IOSCtl"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exit, p.waitFor(), out);
        return out;
    }

    @Test
    void crashReportsDelete() throws Exception {
        // Deleting all crash reports prints a JSON map from each deleted path, directories
        // included, to its outcome.
        String out = ctl(0, "-U", UDID, "crash-reports", "delete");
        assertTrue(out.startsWith("{\"status\":\"success\",\"value\":{"), out);
        assertTrue(out.contains("\"/a.ips\":\"Successfully deleted /a.ips\""), out);
        assertTrue(out.contains("\"/Retired/b.ips\":\"Successfully deleted /Retired/b.ips\""), out);
        assertTrue(out.contains("\"/Retired\":\"Done deleting contents of /Retired\""), out);
        assertFalse(Files.exists(DIR.resolve("crash/a.ips")));
        assertFalse(Files.exists(DIR.resolve("crash/Retired/b.ips")));
        Files.writeString(DIR.resolve("crash/a.ips"), "again");
        // Runs again with -U after the subcommand: option position does not matter, and a file
        // written after the first run is deleted too.
        assertTrue(ctl(0, "crash-reports", "delete", "-U", UDID).contains("\"/a.ips\":\"Successfully deleted /a.ips\""));
    }

    @Test
    void crashReportsErrors() throws Exception {
        // Without a subcommand, and for an unknown UDID, IOSCtl exits with 1 and prints a JSON
        // error.
        assertTrue(ctl(1, "-U", UDID, "crash-reports").contains("\"Required sub command for crash-reports\""));
        assertTrue(ctl(1, "-U", "no-such-udid", "crash-reports", "delete")
                .contains("\"status\":\"error\",\"description\":\"Failed to delete crash reports\""));
    }

    @Test
    void mediaListInfoAndDelete() throws Exception {
        try (AFCClient afc = AppleDeviceStore.INSTANCE.newAFCClient(UDID)) {
            // The listing includes "." and ".." and is compared in the device's order.
            assertEquals(List.of(".", "..", "d", "f.txt"), afc.listDirectoryFiles("/").get(5, TimeUnit.SECONDS));
            assertTrue(afc.getFileInfo("/f.txt").get(5, TimeUnit.SECONDS).isFile());
            assertTrue(afc.getFileInfo("/d").get(5, TimeUnit.SECONDS).isDirectory());
            // A non-recursive delete of a non-empty directory returns DIR_NOT_EMPTY as a value;
            // the recursive delete then succeeds.
            assertEquals(AFCERROR.DIR_NOT_EMPTY, afc.deletePath("/d", false).get(5, TimeUnit.SECONDS));
            assertEquals(AFCERROR.SUCCESS, afc.deletePath("/f.txt", false).get(5, TimeUnit.SECONDS));
            assertEquals(AFCERROR.SUCCESS, afc.deletePath("/d", true).get(5, TimeUnit.SECONDS));
            assertEquals(List.of(".", ".."), afc.listDirectoryFiles("/").get(5, TimeUnit.SECONDS));
            // Once the path is gone, the request fails, and the message carries the status name
            // from the reply.
            ExecutionException e = assertThrows(ExecutionException.class, () -> afc.getFileInfo("/d").get());
            assertTrue(e.getMessage().contains("OBJECT_NOT_FOUND"), e.getMessage());
            afc.close();
            afc.getChannel().eventLoop().submit(() -> null).get(); // after channelInactive
            // By then the pending futures have failed, and a new request fails through its write
            // listener on the closed channel.
            assertThrows(ExecutionException.class, () -> afc.listDirectoryFiles("/").get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void appFolders() throws Exception {
        // Two clients for one app: DOCUMENTS lists the app's Documents folder, and CONTAINER lists
        // the app folder itself.
        try (AFCClient docs = AppleDeviceStore.INSTANCE.newAFCClient(UDID, "com.x", "DOCUMENTS");
             AFCClient container = AppleDeviceStore.INSTANCE.newAFCClient(UDID, "com.x", "CONTAINER")) {
            assertEquals(List.of(".", "..", "d.txt"), docs.listDirectoryFiles("/").get(5, TimeUnit.SECONDS));
            assertEquals(List.of(".", "..", "Documents", "c.txt"),
                    container.listDirectoryFiles("/").get(5, TimeUnit.SECONDS));
        }
        // An unknown bundle id fails with ApplicationLookupFailed in the message; an unsupported
        // type throws IllegalStateException with this exact text.
        Exception e = assertThrows(Exception.class, () -> AppleDeviceStore.INSTANCE.newAFCClient(UDID, "com.y", "DOCUMENTS"));
        assertTrue(e.getMessage().contains("ApplicationLookupFailed"), e.getMessage());
        e = assertThrows(IllegalStateException.class, () -> AppleDeviceStore.INSTANCE.newAFCClient(UDID, "com.x", "DATA"));
        assertEquals("Type DATA not implemmented", e.getMessage());
    }
}

/*
 * Tests the image mounter, notification proxy and syslog clients of AppleDeviceStore against one
 * paired StandIn device that runs syslog over TLS and replays LINES. The mount test uploads a
 * random image, mounts and looks it up, checks the error messages, and then checks that an upload
 * fails when the connection closes partway through. The notification test writes raw command
 * plists and waits for the handler's callbacks; the syslog test opens ten connections and compares
 * the joined text of each one.
 */
package com.torlelin.iosinfra.api.service.mounter;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.torlelin.iosinfra.StandIn;
import com.torlelin.iosinfra.api.provider.AppleDeviceStore;
import com.torlelin.iosinfra.api.service.notificationproxy.NotificationProxyHandler;
import com.torlelin.iosinfra.notificationProxy.NotificationProxyClient;
import com.torlelin.iosinfra.string.SimpleStringClient;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MounterNotificationSyslogTest {
    private static final String UDID = "00008030-0055AA66BB77CC88";
    // the second line spans many reads, which split its characters; syslog runs over TLS
    private static final String[] LINES = {"kernel[0] <Notice>: wifi link up",
            "SpringBoard[58] <Notice>: " + "Zürich → Москва 東京 ☕ 🚀 ".repeat(2000), "last"};
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // "ssl_services" names the services that run over TLS, here only syslog_relay. LINES are
        // joined into a JSON array with no escaping, which works only because none of them
        // contains a quote or a backslash.
        standIn = StandIn.start("[{\"udid\": \"" + UDID + "\", \"paired\": true, \"ssl\": true, "
                + "\"ssl_services\": [\"com.apple.syslog_relay\"], \"values\": {\"\": {}}, \"syslog\": [\""
                + String.join("\", \"", LINES) + "\"]}]");
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void mountsAnUploadedImage() throws Exception {
        // StandIn.dir() is the working directory shared with the StandIn; both test files are
        // written there.
        Path image = StandIn.dir().resolve("developer.dmg");
        byte[] bytes = new byte[200_000];
        // The fixed seed 5 gives the same 200,000 image bytes on every run.
        new Random(5).nextBytes(bytes);
        Files.write(image, bytes);
        byte[] signature = "signature of developer.dmg".getBytes(StandardCharsets.UTF_8);
        try (ImageMounterService mounter = AppleDeviceStore.INSTANCE.newImageMounterService(UDID)) {
            // Before any upload lookupImage yields null; after the mount it must return exactly
            // the signature that was passed.
            assertNull(mounter.lookupImage("Developer").get(5, SECONDS));
            mounter.uploadDiskImage("Developer", image.toFile(), signature).get(5, SECONDS);
            mounter.mountImage("Developer", ImageMounterService.IMAGE_PATH, signature).get(5, SECONDS);
            assertArrayEquals(signature, mounter.lookupImage("Developer").get(5, SECONDS));

            // Mounting a type that was never uploaded fails with the device's error name, a colon,
            // then its message.
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> mounter.mountImage("Cryptex", ImageMounterService.IMAGE_PATH, signature).get(5, SECONDS));
            assertEquals("ImageMountFailed: No image of type Cryptex has been received", e.getCause().getMessage());
            File missing = StandIn.dir().resolve("missing.dmg").toFile();
            // An unreadable file fails the returned future, and the message includes the File's
            // path as given.
            e = assertThrows(ExecutionException.class, () -> mounter.uploadDiskImage("Developer", missing, signature).get());
            assertEquals("Cannot read file " + missing, e.getCause().getMessage());
            // Hangs up and closes; the empty event-loop task then waits out the channel teardown,
            // so the later lookup sees a closed channel.
            mounter.hangup().get(5, SECONDS);
            mounter.close();
            mounter.getChannel().eventLoop().submit(() -> null).get(); // after channelInactive
            assertThrows(ExecutionException.class, () -> mounter.lookupImage("Developer").get(5, SECONDS));
        }
        // the connection closes while the image is on its way
        try (RandomAccessFile large = new RandomAccessFile(image.toFile(), "rw")) {
            // Grows the file to 512 << 20 = 536,870,912 bytes without writing data, so the upload
            // cannot finish before the close below.
            large.setLength(512L << 20);
        }
        try (ImageMounterService mounter = AppleDeviceStore.INSTANCE.newImageMounterService(UDID)) {
            Future<Void> upload = mounter.uploadDiskImage("Developer", image.toFile(), signature);
            // Polls up to 1000 × 5 ms = 5 s until the channel stops being writable, which means
            // the outbound buffer is full and the upload is under way; the close then lands
            // mid-transfer.
            for (int i = 0; i < 1000 && mounter.getChannel().isWritable(); i++) {
                Thread.sleep(5);
            }
            mounter.close();
            assertThrows(ExecutionException.class, () -> upload.get(5, SECONDS));
        }
    }

    @Test
    void relaysObservedNamesThenProxyDeath() throws Exception {
        // Relayed notifications are queued in arrival order; the proxy death completes its own
        // future.
        BlockingQueue<NSObject> relayed = new LinkedBlockingQueue<>();
        CompletableFuture<NSObject> death = new CompletableFuture<>();
        NotificationProxyHandler handler = new NotificationProxyHandler() {
            @Override
            public void relayNotification(NSObject dict) {
                relayed.add(dict);
            }

            @Override
            public void proxyDeath(NSObject dict) {
                death.complete(dict);
            }
        };
        try (NotificationProxyClient client = AppleDeviceStore.INSTANCE.newNotificationServiceClient(UDID, handler)) {
            // Observes a name, posts that same name so the device relays it back, then sends
            // Shutdown, which must produce proxyDeath. A null second entry leaves out the Name
            // key.
            for (String[] command : new String[][]{{"ObserveNotification", "com.example.observed"},
                    {"PostNotification", "com.example.observed"}, {"Shutdown", null}}) {
                NSDictionary plist = new NSDictionary();
                plist.put("Command", command[0]);
                if (command[1] != null) {
                    plist.put("Name", command[1]);
                }
                client.getChannel().writeAndFlush(plist);
            }
            // The relayed dictionary must carry the Name of the posted notification, and poll
            // waits up to five seconds for it.
            assertEquals("com.example.observed", ((NSDictionary) relayed.poll(5, SECONDS)).get("Name").toJavaObject());
            death.get(5, SECONDS);
        }
    }

    @Test
    void syslogHandlerReadsTheLinesInOrder() throws Exception {
        // Every line ends with "\n", the last one included, so expected ends with a newline.
        String expected = String.join("\n", LINES) + "\n";
        // Ten fresh connections each must yield the full text, so no text may be lost before the
        // handler added below is in place.
        for (int connection = 0; connection < 10; connection++) { // the caller's handler races the first text
            // StringBuffer is synchronized: the event loop appends to it while the test thread
            // reads its length.
            StringBuffer text = new StringBuffer();
            try (SimpleStringClient client = AppleDeviceStore.INSTANCE.newSyslogClient(UDID)) {
                client.getChannel().pipeline().addLast(new SimpleChannelInboundHandler<String>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
                        text.append(msg);
                    }
                });
                // Waits up to 100 × 50 ms = 5 s, stopping early once enough characters have
                // arrived.
                for (int i = 0; i < 100 && text.length() < expected.length(); i++) {
                    Thread.sleep(50);
                }
            }
            // Compares characters, not bytes; on failure only the received length is reported,
            // because the second line alone is tens of thousands of characters long.
            assertTrue(expected.contentEquals(text), "connection " + connection + " received other text: " + text.length() + " chars");
        }
    }
}

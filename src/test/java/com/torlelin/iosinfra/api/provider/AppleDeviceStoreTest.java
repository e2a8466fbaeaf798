/*
 * Runs AppleDeviceStore, through the AppleDeviceProvider interface, against a StandIn started once
 * for the class with two devices: PAIRED, which has a pair record, and UNPAIRED, which does not.
 * The tests cover the IOSCtl command line run in a child JVM, lockdown reads and writes, saving
 * and deleting pair records, opening and closing service clients, forwarding HTTP and
 * length-prefixed traffic to a local port, and a limit on concurrent SpringBoard clients. All
 * tests share the StandIn's state: the DeviceName written in lockdownValues stays, and pairRecords
 * deletes the record it saves so UNPAIRED again has none.
 */
package com.torlelin.iosinfra.api.provider;

import com.dd.plist.NSDictionary;
import com.sun.net.httpserver.HttpServer;
import com.torlelin.iosinfra.StandIn;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.plist.device_http_client.HttpClient;
import com.torlelin.iosinfra.plist.sbservices.SpringBoardServicesClient;
import com.torlelin.iosinfra.usbmux.PairRecordDataMissing;
import com.torlelin.iosinfra.usbmux.UsbmuxChannelFactory;
import com.torlelin.iosinfra.usbmux.UsbmuxNettyClient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AppleDeviceStoreTest {

    /**
     * Both UDIDs must match the "udid" entries in the JSON passed to StandIn.start, and
     * listCommand expects them in that same order.
     */
    static final String PAIRED = "00008030-0000000000000001";
    static final String UNPAIRED = "00008030-0000000000000002";
    /**
     * Typed as the interface, so every call here goes through the AppleDeviceProvider contract
     * rather than AppleDeviceStore-only members.
     */
    static final AppleDeviceProvider store = AppleDeviceStore.INSTANCE;
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // The empty-string key holds values that have no domain; getInfo and getValue with a null
        // domain read from it. The second device is marked unpaired, so only getNonTrustedLockdown
        // can reach it.
        standIn = StandIn.start("[{\"udid\": \"" + PAIRED + "\", \"paired\": true, \"values\": {"
                + "\"\": {\"ProductVersion\": \"16.4\"},"
                + "\"com.apple.international\": {\"SupportedLanguages\": [\"en\", \"fr\"]},"
                + "\"com.apple.mobile.internal\": {\"DevToolsAvailable\": \"Standard\"}}},"
                + "{\"udid\": \"" + UNPAIRED + "\", \"paired\": false, \"values\": {\"\": {\"ProductVersion\": \"17.0\"}}}]");
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /**
     * Starts IOSCtl in a new JVM on this JVM's classpath. A null socket leaves the inherited
     * environment alone; otherwise USBMUXD_SOCKET_ADDRESS points the child at that UNIX socket
     * path.
     */
    static Process ioscCtl(String socket, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
                "com.torlelin.iosinfra.api.cmd.IOSCtl"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        if (socket != null) {
            builder.environment().put("USBMUXD_SOCKET_ADDRESS", "UNIX:" + socket);
        }
        Process process = builder.start();
        // The boolean from waitFor is ignored, so a child still running after 60 s makes a later
        // exitValue call throw IllegalThreadStateException.
        process.waitFor(60, TimeUnit.SECONDS);
        return process;
    }

    static String out(Process process) throws Exception {
        // Reads stdout to end of stream and trims it, so the trailing newline does not break the
        // exact string comparisons.
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void listCommand() throws Exception {
        Process list = ioscCtl(null, "list");
        // A successful list prints one JSON object holding a status and the UDIDs in the order the
        // StandIn lists them.
        assertEquals("{\"status\":\"success\",\"value\":[\"" + PAIRED + "\",\"" + UNPAIRED + "\"]}", out(list));
        assertEquals(0, list.exitValue());
        // Nothing listens at this path, so the command must print an error object and exit with 1;
        // the unknown command "lists" must exit with 2.
        Process noUsbmuxd = ioscCtl("target/nothing-here.sock", "list");
        assertTrue(out(noUsbmuxd).startsWith("{\"status\":\"error\""));
        assertEquals(1, noUsbmuxd.exitValue());
        assertEquals(2, ioscCtl(null, "lists").exitValue());
    }

    @Test
    void lockdownValues() throws Exception {
        try (LockdownService lockdown = store.getLockdownService(PAIRED)) {
            assertEquals("16.4", lockdown.getInfo().get("ProductVersion"));
            assertEquals("Standard", lockdown.getValue("DevToolsAvailable", "com.apple.mobile.internal"));
            assertEquals(List.of("en", "fr"), lockdown.supportedLanguages());
            // A null key with a domain returns the whole domain as a Map rather than one value.
            assertTrue(((Map<?, ?>) lockdown.getValue(null, "com.apple.international")).containsKey("SupportedLanguages"));
            // Writes to the domain-less values; reading it back checks that the StandIn kept the
            // write, which lasts for the rest of the class.
            lockdown.setValue("DeviceName", null, "Renamed");
            assertEquals("Renamed", lockdown.getValue("DeviceName", null));
        }
        // An unpaired device still answers over an untrusted session, while getLockdownService on
        // the same UDID must fail in the loop below.
        try (LockdownService lockdown = store.getNonTrustedLockdown(UNPAIRED)) {
            assertEquals("17.0", lockdown.productVersion());
        }
        // An unpaired UDID and an unknown UDID must both fail with an AppleDeviceProviderException
        // whose message names the UDID.
        for (String udid : List.of(UNPAIRED, "no-such-udid")) {
            AppleDeviceProviderException e = assertThrows(AppleDeviceProviderException.class, () -> store.getLockdownService(udid));
            assertTrue(e.getMessage().contains(udid));
        }
    }

    @Test
    void pairRecords() throws Exception {
        NSDictionary record = store.getPairRecord(PAIRED).asDictionary();
        assertNotNull(record.get("HostID"));
        NSDictionary saved = new NSDictionary();
        saved.put("HostID", "SAVED-HOST");
        // Save, read and delete form one round trip: the read must return an equal dictionary, and
        // after the delete getPairRecord must throw PairRecordDataMissing.
        PairDevice.INSTANCE.saveDevicePairRecord(UNPAIRED, saved);
        assertEquals(saved, store.getPairRecord(UNPAIRED).asDictionary());
        PairDevice.INSTANCE.deletePairingRecord(UNPAIRED);
        assertThrows(PairRecordDataMissing.class, () -> store.getPairRecord(UNPAIRED));
        Channel channel = UsbmuxChannelFactory.INSTANCE.newChannel();
        UsbmuxNettyClient closed = new UsbmuxNettyClient(channel);
        channel.close().sync();
        // The event loop runs its tasks one after another, so once this empty task finishes, the
        // work queued by the close has already run and list sees a closed client.
        channel.eventLoop().submit(() -> null).get(); // after channelInactive
        // A request on a closed usbmux client fails its future rather than hanging.
        assertThrows(ExecutionException.class, closed::list);
    }

    @Test
    void serviceClientsConnectAndClose() throws Exception {
        // Seven different service clients are opened on the paired device; each must have an
        // active channel as soon as its factory returns.
        List<DeviceServiceClient> clients = List.of(store.newDebugServer(PAIRED, null, null),
                store.newInstallationClient(PAIRED, null), store.newMCInstallService(PAIRED, null),
                store.newMobileActivationClient(PAIRED), store.newDiagnosticsRelayClient(PAIRED),
                store.newScreenshotrClient(PAIRED), store.newSimulateLocationClient(PAIRED));
        for (DeviceServiceClient client : clients) {
            assertTrue(client.getChannel().isActive());
            client.close();
            // Checked right after close without waiting, so close must have finished shutting the
            // channel before it returns.
            assertFalse(client.getChannel().isActive());
        }
        // A service name the device does not offer must fail when the DTX client is created.
        assertThrows(Exception.class, () -> store.newDTXClient(PAIRED, "com.apple.no.such.service", null));
    }

    @Test
    void httpAndSizeHeaderClientsReachDevicePorts() throws Exception {
        // Port 0 lets the OS choose a free port; the handler replies with "hello " plus the
        // request path, for example "hello /status".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("hello " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            for (HttpClient client : List.of(store.newHttpClient(PAIRED, server.getAddress().getPort()),
                    store.newCyderClient(PAIRED, server.getAddress().getPort()))) {
                CompletableFuture<String> body = new CompletableFuture<>();
                // Added at the end of the pipeline; it receives whole FullHttpResponse objects, so
                // the handlers before it decode and aggregate the reply.
                client.getChannel().pipeline().addLast(new SimpleChannelInboundHandler<FullHttpResponse>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) {
                        body.complete(msg.content().toString(StandardCharsets.UTF_8));
                    }
                });
                DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/status");
                // HTTP/1.1 requests need a Host header; its value is not checked by the server.
                request.headers().set("Host", "device");
                client.getChannel().writeAndFlush(request);
                assertEquals("hello /status", body.get(10, TimeUnit.SECONDS));
                client.close();
            }
        } finally {
            server.stop(0);
        }
        // The echo server reads one frame (a 4-byte big-endian length, then that many bytes) and
        // answers with the length plus one, the frame and '!': "ping" goes out as 4 plus "ping"
        // and comes back as 5 plus "ping!".
        try (ServerSocket echo = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    // DataInputStream does no buffering of its own, so the second wrapper reads on
                    // from exactly where the first stopped.
                    byte[] frame = new byte[new DataInputStream(socket.getInputStream()).readInt()];
                    new DataInputStream(socket.getInputStream()).readFully(frame);
                    new DataOutputStream(socket.getOutputStream()).writeInt(frame.length + 1);
                    socket.getOutputStream().write(frame);
                    socket.getOutputStream().write('!');
                } catch (Exception ignored) {
                }
            }).start();
            DeviceServiceClient client = store.newTCPSizeHeaderSocketClient(PAIRED, echo.getLocalPort());
            CompletableFuture<String> reply = new CompletableFuture<>();
            client.getChannel().pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                    reply.complete(msg.toString(StandardCharsets.UTF_8));
                }
            });
            // Only the bare text is written and "ping!" is read back, so the client adds the
            // length header on write and strips it on read.
            client.getChannel().writeAndFlush(Unpooled.copiedBuffer("ping", StandardCharsets.UTF_8));
            assertEquals("ping!", reply.get(10, TimeUnit.SECONDS));
            client.close();
        }
    }

    @Test
    void clientPermitsHoldAThirdClientUntilOneCloses() throws Exception {
        SpringBoardServicesClient first = store.newSpringBoardServicesClient(PAIRED);
        SpringBoardServicesClient second = store.newSpringBoardServicesClient(PAIRED);
        // Two clients are already open, so this third request must block on another thread until a
        // client is released.
        CompletableFuture<SpringBoardServicesClient> third = CompletableFuture.supplyAsync(() -> {
            try {
                return store.newSpringBoardServicesClient(PAIRED);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // After one second the third client must still be waiting; closing the first must let it
        // finish within ten seconds, so no more than two are open at once.
        Thread.sleep(1000);
        assertFalse(third.isDone());
        first.close();
        third.get(10, TimeUnit.SECONDS).close();
        second.close();
    }
}

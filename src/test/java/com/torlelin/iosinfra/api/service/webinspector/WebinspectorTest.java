/*
 * Drives WebinspectorRPCService against the StandIn's web inspector, once as a device and once as
 * a simulator reached over the UNIX socket SOCKET. Handler turns each callback into a future, and
 * listAndEvaluate, shared by both tests, lists the pages and evaluates an expression on each. The
 * device test then checks an RPC error, a protocol-2 message to a page with no target, and how
 * close() fails pending requests and notifies the handler.
 */
package com.torlelin.iosinfra.api.service.webinspector;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.torlelin.iosinfra.StandIn;
import com.torlelin.iosinfra.api.provider.AppleDeviceStore;
import com.torlelin.iosinfra.api.provider.AppleSimulatorStore;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebinspectorTest {
    private static final String UDID = "00008030-WEBINSPECTOR";
    private static final String APP = "PID:176";
    /**
     * Absolute so that the StandIn, which gets it as --webinspector-socket, and the simulator
     * store both resolve the same file.
     */
    private static final Path SOCKET = Path.of("target/webinspector.sock").toAbsolutePath();
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Page 1 is marked as having targets and page 2 is not; the driver, application and page
        // values here are the ones the assertions expect.
        standIn = StandIn.start("""
                [{"udid": "%s", "paired": true, "values": {"": {"ProductVersion": "14.2"}},
                  "webinspector": {"drivers": [{"id": "drv-1", "name": "Automation"}],
                    "applications": [{"id": "%s", "name": "Safari", "bundle_id": "com.apple.mobilesafari",
                      "pages": [{"id": 1, "title": "Home", "url": "https://example.org/", "targets": true},
                                {"id": 2, "title": "Old", "url": "about:blank"}]}]}}]
                """.formatted(UDID, APP), "--webinspector-socket", SOCKET.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /**
     * Each future keeps the first report only, since complete does nothing on a future that is
     * already done; later listings or reports are dropped.
     */
    static class Handler implements WebinspectorRPCHandler {
        final CompletableFuture<Map<String, WebinspectorApplication>> apps = new CompletableFuture<>();
        final CompletableFuture<Map<String, Object>> drivers = new CompletableFuture<>();
        final CompletableFuture<Map<String, WebInspectorPage>> pages = new CompletableFuture<>();
        final CompletableFuture<Throwable> inactive = new CompletableFuture<>();

        @Override
        public void reportConnectedApplicationList(Map<String, WebinspectorApplication> applications) {
            apps.complete(applications);
        }

        @Override
        public void reportConnectedDriverList(Map<String, Object> driverList) {
            drivers.complete(driverList);
        }

        @Override
        public void applicationSentListing(String appId, Map<String, WebInspectorPage> listing) {
            pages.complete(listing);
        }

        @Override
        public void onChanelInactive(Throwable cause) {
            inactive.complete(cause);
        }
    }

    /** Lists the pages, then evaluates on each: page 1 has a target (protocol 2), page 2 not (protocol 1). */
    private static String[] listAndEvaluate(WebinspectorRPCService service, Handler handler) throws Exception {
        // The listing arrives later through applicationSentListing, so the result is read from the
        // pages future; its keys are page ids as strings.
        service.forwardGetListing(APP);
        WebInspectorPage page = handler.pages.get(5, SECONDS).get("1");
        assertEquals(List.of("Home", "https://example.org/", 1),
                List.of(page.getWIRTitleKey(), page.getWIRURLKey(), page.getWIRPageIdentifierKey()));
        String[] senders = new String[2];
        for (int pageId = 1; pageId <= 2; pageId++) {
            // The returned sender id must be passed with every later message to that page.
            String sender = service.forwardSocketSetup(APP, false, pageId);
            assertEquals(pageId == 1 ? "2" : "1", service.checkProtocolVersion(APP, sender, pageId).get());
            // The reply is a JSON string; the StandIn echoes the method and params back as the
            // result, which is checked below.
            JsonRPCMessage reply = new Gson().fromJson(service.forwardSocketData(APP, sender, pageId, "Runtime.evaluate",
                    Map.of("expression", "1+1")).get(5, SECONDS), JsonRPCMessage.class);
            assertEquals(Map.of("method", "Runtime.evaluate", "params", Map.of("expression", "1+1")), reply.result);
            // senders[0] belongs to page 1 and senders[1] to page 2; the device test reuses them.
            senders[pageId - 1] = sender;
        }
        return senders;
    }

    @Test
    void deviceListsAnswersFailsAndCloses() throws Exception {
        Handler handler = new Handler();
        WebinspectorRPCService service = AppleDeviceStore.INSTANCE.newWebinspectorService(UDID, handler,
                Executors.newSingleThreadExecutor());
        // Triggers the application and driver list reports, which complete the handler's apps and
        // drivers futures.
        service.reportIdentifier();
        WebinspectorApplication app = handler.apps.get(5, SECONDS).get(APP);
        assertEquals(List.of("Safari", "com.apple.mobilesafari"),
                List.of(app.getWIRApplicationNameKey(), app.getWIRApplicationBundleIdentifierKey()));
        assertEquals(Set.of("drv-1"), handler.drivers.get(5, SECONDS).keySet());
        String[] senders = listAndEvaluate(service, handler);

        // A method the page does not support fails with a JsonRPCException; -32601 is the JSON-RPC
        // "method not found" code.
        ExecutionException error = assertThrows(ExecutionException.class,
                () -> service.forwardSocketData(APP, senders[1], 2, "Target.exists", null).get(5, SECONDS));
        assertEquals(-32601, ((JsonRPCException) error.getCause()).getCode());
        // page 2 has no target: a protocol 2 message waits for its target id, then fails
        assertThrows(ExecutionException.class, () -> service.forwardSocketDataWithProtocolVersion(APP, senders[1], 2,
                "Page.reload", null, "2").get(15, SECONDS));

        // a closed socket gets no answer: its request stays pending until close() fails it
        service.forwardDidClose(APP, senders[1], 2);
        // Sent after forwardDidClose, so no answer comes; the page-1 request that follows shows
        // that the service itself still answers.
        CompletableFuture<String> pending = service.forwardSocketDataWithProtocolVersion(APP, senders[1], 2,
                "Page.reload", null, "1");
        service.forwardSocketData(APP, senders[0], 1, "Page.reload", null).get(5, SECONDS);
        assertFalse(pending.isDone());
        service.close();
        // close() fails every pending request with "Channel Closed", and the handler gets "Channel
        // Inactive"; later requests fail at once.
        assertEquals("Channel Closed", assertThrows(ExecutionException.class, pending::get).getCause().getMessage());
        assertEquals("Channel Inactive", handler.inactive.get(5, SECONDS).getMessage());
        assertThrows(ExecutionException.class, () -> service.forwardSocketData(APP, senders[0], 1, "Page.reload", null)
                .get(5, SECONDS));
    }

    @Test
    void simulatorListsAndAnswers() throws Exception {
        // Both providers are set on the shared singleton and stay in place: every simulator UDID
        // maps to SOCKET and reports ProductVersion 12.4.
        AppleSimulatorStore.INSTANCE.setPathProvider(udid -> SOCKET);
        AppleSimulatorStore.INSTANCE.setSimultorInfoProvider(udid -> Map.of("ProductVersion", "12.4"));
        Handler handler = new Handler();
        try (WebinspectorRPCService service = AppleSimulatorStore.INSTANCE.newWebinspectorService("sim", handler, null)) {
            listAndEvaluate(service, handler);
        }
    }
}

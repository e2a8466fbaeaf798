/*
 * Checks that AccessibilityInspectorClient passes the StandIn's scripted events, in order, to
 * handler methods named after the selectors with ':' turned into '$', and that two DTXClient
 * variants open and close. EVENTS is written with single quotes and turned into JSON by swapping
 * them for double quotes; the test drops the event whose selector has no handler method from its
 * expected list.
 */
package com.torlelin.iosinfra.dtx;

import com.dd.plist.NSDictionary;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torlelin.iosinfra.StandIn;
import com.torlelin.iosinfra.api.provider.AppleDeviceStore;
import com.torlelin.iosinfra.api.service.accessibilityinspector.AccessibilityInspectorHandler;
import com.torlelin.iosinfra.dtx.accessibilityinspector.AccessibilityInspectorClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccessibilityInspectorTest {
    private static final String UDID = "00008030-0011223344556677";
    // the properties event is far longer than the stand-in's fragment size
    private static final String EVENTS = "["
            + "{'selector': 'hostInspectorMonitoredEventTypeChanged:', 'argument': {'Value': 1}},"
            + "{'selector': 'hostInspectorCurrentElementChanged:', 'argument': {'Caption': 'OK, Button',"
            + " 'Frame': [16, 220.5, 343, 44], 'Focused': true, 'Element': {'Role': 'Button'}}},"
            + "{'selector': 'hostInspectorUnknownEvent:', 'argument': {'Value': 2}},"
            + "{'selector': 'hostInspectorCurrentElementPropertiesChanged:', 'argument': {'Label': 'OK',"
            + " 'Hint': '" + "Double tap to accept the terms. ".repeat(40) + "', 'Traits': ['Button']}},"
            + "{'selector': 'hostInspectorNotificationReceived:', 'argument': {'Notification': 'AXScreenChanged'}}]";
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Every single quote becomes a double quote, so no value in EVENTS may contain an
        // apostrophe.
        standIn = StandIn.start(("[{'udid': '" + UDID + "', 'paired': true, 'values': {'': {'DeviceName': 'A'}},"
                + " 'accessibility': " + EVENTS + "}]").replace('\'', '"'));
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void handlerGetsEachEventInOrder() throws Exception {
        List<JsonElement> calls = new CopyOnWriteArrayList<>();
        AccessibilityInspectorHandler handler = new AccessibilityInspectorHandler() {
            // Turns the argument into plain Java objects and then into a Gson tree, so it can be
            // compared with the parsed expected JSON; JsonPrimitive compares numbers by value and
            // JsonObject ignores key order.
            void add(String selector, NSDictionary argument) {
                calls.add(new Gson().toJsonTree(Map.of("selector", selector, "argument", argument.toJavaObject())));
            }

            // Only these four selectors have methods; hostInspectorUnknownEvent: has none, so it
            // is never recorded.
            public void hostInspectorCurrentElementChanged$(NSDictionary d) {
                add("hostInspectorCurrentElementChanged:", d);
            }

            public void hostInspectorNotificationReceived$(NSDictionary d) {
                add("hostInspectorNotificationReceived:", d);
            }

            public void hostInspectorCurrentElementPropertiesChanged$(NSDictionary d) {
                add("hostInspectorCurrentElementPropertiesChanged:", d);
            }

            public void hostInspectorMonitoredEventTypeChanged$(NSDictionary d) {
                add("hostInspectorMonitoredEventTypeChanged:", d);
            }
        };
        JsonArray expected = JsonParser.parseString(EVENTS.replace('\'', '"')).getAsJsonArray();
        // Index 2 is the hostInspectorUnknownEvent: entry, which the handler never receives.
        expected.remove(2);
        try (AccessibilityInspectorClient client = AppleDeviceStore.INSTANCE.newAccessibilityInspectorClient(UDID, handler)) {
            // Waits up to 5 s for all four calls; the client is closed before the comparison, so a
            // shortfall shows up as a list mismatch.
            for (int i = 0; i < 100 && calls.size() < expected.size(); i++) {
                Thread.sleep(50);
            }
        }
        assertEquals(expected.asList(), calls);
    }

    @Test
    void dtxClientsConnectAndClose() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Opens one client through each newDTXClient overload, the second with its extra
            // boolean set to false; after close, each channel must no longer be open.
            for (DTXClient client : new DTXClient[]{
                    AppleDeviceStore.INSTANCE.newDTXClient(UDID, "com.apple.instruments.remoteserver", executor),
                    AppleDeviceStore.INSTANCE.newDTXClient(UDID, "com.apple.testmanagerd.lockdown", executor, false)}) {
                assertTrue(client.getChannel().isActive());
                client.close();
                assertFalse(client.getChannel().isOpen());
            }
        } finally {
            executor.shutdown();
        }
    }
}

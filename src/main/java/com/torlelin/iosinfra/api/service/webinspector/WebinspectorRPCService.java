/*
 * Runs a client for the device's web inspector RPC channel. Each outgoing call wraps an argument
 * dictionary, stamped with this instance's connection ID, under a selector and writes it through
 * the codec handler. Incoming dictionaries pass through WebinspectorInboundHandler, which
 * completes pending JSON-RPC futures and tracks target IDs, then goes to WebinspectorDispatcher,
 * which calls a handler method chosen by reflection from the selector. Four maps are shared by the
 * service and the inbound handler. A socket must be set up with forwardSocketSetup before
 * forwardSocketData, because protocol detection reads the sender's stored setup dictionary.
 */
package com.torlelin.iosinfra.api.service.webinspector;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.torlelin.commons.version.ComparableVersion;
import com.torlelin.iosinfra.api.annotations.ParamName;
import com.torlelin.iosinfra.api.dispatch.Dispatcher;
import com.torlelin.iosinfra.api.provider.AppleDeviceStore;
import com.torlelin.iosinfra.api.provider.LockdownService;
import com.torlelin.iosinfra.api.service.AppleDeviceServiceHandler;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.channel.traffic.NettyTrafficShapingParameters;
import com.torlelin.iosinfra.plist.SimpleBPlistCodec;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebinspectorRPCService extends DeviceServiceClient {
    private static final Logger log = LoggerFactory.getLogger(WebinspectorRPCService.class);
    /**
     * Static, so message IDs are unique across every instance in the JVM; getAndIncrement hands
     * out 1, 2, 3 and so on, and the pending-future key pairs the ID with the app ID.
     */
    private static final AtomicInteger globalMessageID = new AtomicInteger(1);
    /**
     * Outgoing requests and incoming messages share this layout: the selector string under
     * __selector and the argument dictionary under __argument.
     */
    static final String ARGUMENT = "__argument";
    static final String SELECTOR = "__selector";

    public static final String CONNECTION_ID_KEY = "WIRConnectionIdentifierKey";
    public static final String SENDER_KEY = "WIRSenderKey";
    public static final String DESTINATION_KEY = "WIRDestinationKey";
    public static final String SOCKET_DATA_KEY = "WIRSocketDataKey";
    public static final String MESSAGE_DATA_KEY = "WIRMessageDataKey";
    public static final String APP_ID_KEY = "WIRApplicationIdentifierKey";
    public static final String PAGE_ID_KEY = "WIRPageIdentifierKey";
    public static final String INDICATE_ENABLED_KEY = "WIRIndicateEnabledKey";
    public static final String AUTOMATICALLY_PAUSE_KEY = "WIRAutomaticallyPause";
    public static final String DRIVER_DICTIONARY_KEY = "WIRDriverDictionaryKey";
    public static final String APPLICATION_DICTIONARY_KEY = "WIRApplicationDictionaryKey";
    public static final String LISTING_KEY = "WIRListingKey";
    private static final Gson gson = new Gson();
    private static final String PROTOCOL_VERSION = "protocolVersion";
    private static final String TARGET_ID = "targetId";
    private static final String OLD_TARGET_ID = "oldTargetId";
    private static final String NEW_TARGET_ID = "newTargetId";
    private static final String RPC_FORWARD_SOCKET_DATA = "_rpc_forwardSocketData:";
    private static final String TARGET_EXISTS = "Target.exists";
    public static final String TARGET_INFO = "targetInfo";
    /**
     * Memoized, so the device info is fetched once, on the first iOS13Flush, and reused after
     * that.
     */
    private final Supplier<Map<String, String>> deviceInfo;
    /**
     * The probe in checkProtocolVersion reads a failure with exactly this message as protocol
     * version 1.
     */
    private static final String TARGET_EXISTS_ERROR = "'Target' domain was not found";

    /**
     * Per sender ID, a future that holds the sender's current target ID. The service and the
     * inbound handler both use computeIfAbsent, so a sender can start waiting before the
     * target-created event arrives, and both sides end up with the same future.
     */
    final Map<String, CompletableFuture<String>> targetIds;
    /**
     * Keyed by "appID/messageID" (see getFutureKey); each entry is completed and removed when the
     * matching response arrives, or failed when the app disconnects or the channel closes.
     */
    private final Map<String, CompletableFuture<String>> pendingRequests;
    /**
     * Per sender ID, the old and new target IDs from a provisional-target commit. They are held
     * until the old target is reported destroyed.
     */
    private final Map<String, ProvisionalTargetPair> provisionalTargets;
    /**
     * Per sender ID, the dictionary sent at socket setup. Later the protocol version and the
     * current target ID are also stored in it, and close uses it to send forwardDidClose for each
     * socket.
     */
    private final Map<String, NSDictionary> forwardedSocket;

    /**
     * Opens a lockdown session for this device's serial number and closes it through
     * try-with-resources; any failure is rethrown unchecked with the cause attached.
     */
    private Map<String, String> deviceInfoFromDevice() {
        try (LockdownService lockdownService = AppleDeviceStore.INSTANCE.getLockdownService(device.getSerialNumber())) {
            return lockdownService.getInfo();
        } catch (Exception e) {
            throw new RuntimeException("Unable to get device info", e);
        }
    }

    /**
     * Random per instance; invoke adds it to every outgoing argument dictionary.
     */
    private final String connectionID = UUID.randomUUID().toString();

    /**
     * Concurrent maps are needed because they are read and written both by caller threads and by
     * the inbound handler on the channel side.
     */
    public WebinspectorRPCService(DeviceServiceSpec serviceSpec) {
        this(serviceSpec, new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    /**
     * Lets tests inject and inspect the shared maps.
     */
    @VisibleForTesting
    WebinspectorRPCService(DeviceServiceSpec serviceSpec,
                           Map<String, CompletableFuture<String>> pendingRequests,
                           Map<String, NSDictionary> forwardedSocket,
                           Map<String, CompletableFuture<String>> targetIds,
                           Map<String, ProvisionalTargetPair> provisionalTargets) {
        super(serviceSpec, NettyTrafficShapingParameters.parseAndUpdate("netty.traffic.shaping.webinspector.service"));
        this.pendingRequests = pendingRequests;
        this.forwardedSocket = forwardedSocket;
        this.targetIds = targetIds;
        this.provisionalTargets = provisionalTargets;
        // The handler set up by the superclass must be a WebinspectorRPCHandler; any other type
        // fails this cast with ClassCastException.
        WebinspectorDispatcher dispatcher = new WebinspectorDispatcher((WebinspectorRPCHandler) handler);
        SimpleBPlistCodec codecHandler = new SimpleBPlistCodec();
        // The inbound handler gets the same map instances as this service, so futures registered
        // here are the ones it completes.
        init(ImmutableMap.of("codec", codecHandler,
                "handler", new WebinspectorInboundHandler(executorService, dispatcher, pendingRequests, forwardedSocket, targetIds, provisionalTargets)));
        deviceInfo = Suppliers.memoize(serviceSpec::getDeviceInfo);
    }

    /**
     * Order matters: forwardDidClose messages are written while the channel is still open, waiters
     * are then failed so none blocks forever, and only then is the superclass closed.
     */
    @Override
    public void close() {
        closeForwardedSockets();
        releasePendingFutures(new Exception("Channel Closed"), "", pendingRequests);
        super.close();
    }

    /**
     * Removes and fails every future whose key starts with keyPrefix. An empty prefix matches all
     * keys; the prefix "com.app" removes "com.app/7" but keeps "other/7".
     */
    private static void releasePendingFutures(Throwable cause, String keyPrefix, Map<String, CompletableFuture<String>> pendingRequests) {
        pendingRequests.entrySet().removeIf((e) -> {
            if (e.getKey().startsWith(keyPrefix)) {
                e.getValue().completeExceptionally(cause);
                return true;
            }
            return false;
        });
    }

    /**
     * Assumes each stored dictionary still has the string, string and number types set in
     * forwardSocketSetup. Entries are not removed here.
     */
    private void closeForwardedSockets() {
        forwardedSocket.forEach((id, dict) -> forwardDidClose(((NSString) dict.get(APP_ID_KEY)).getContent(),
                ((NSString) dict.get(SENDER_KEY)).getContent(),
                ((NSNumber) dict.get(PAGE_ID_KEY)).intValue()));
    }

    /**
     * Changes the caller's dictionary by adding the connection ID, then sends {__argument:
     * argument, __selector: selector}. It returns the write future, so callers can react to a
     * failed write.
     */
    private ChannelFuture invoke(String selector, NSDictionary argument) {
        NSDictionary request = new NSDictionary();
        argument.put(CONNECTION_ID_KEY, connectionID);
        request.put(ARGUMENT, argument);
        request.put(SELECTOR, selector);
        return channel.writeAndFlush(request);
    }

    public void reportIdentifier() {
        invoke("_rpc_reportIdentifier:", new NSDictionary());
    }

    public void forwardGetListing(@ParamName(APP_ID_KEY) String appID) {
        NSDictionary dict = new NSDictionary();
        dict.put(APP_ID_KEY, appID);
        invoke("_rpc_forwardGetListing:", dict);
    }

    public void debuggerWillSleep() {
        invoke("_rpc_debuggerWillSleep:", new NSDictionary());
    }

    public void debuggerDidWake() {
        invoke("_rpc_debuggerDidWake:", new NSDictionary());
    }

    public void forwardIndicateWebView(@ParamName(INDICATE_ENABLED_KEY) Boolean enabled,
                                       @ParamName(PAGE_ID_KEY) Integer pageID,
                                       @ParamName(APP_ID_KEY) String appID) {
        NSDictionary dict = new NSDictionary();
        dict.put(INDICATE_ENABLED_KEY, enabled);
        dict.put(PAGE_ID_KEY, pageID);
        dict.put(APP_ID_KEY, appID);
        invoke("_rpc_forwardIndicateWebView:", dict);
    }

    /**
     * Stores the setup dictionary before sending it, because checkProtocolVersion looks it up by
     * sender ID. It then waits up to 5 seconds for the version; a timeout or failure is only
     * logged, and the new sender ID is returned either way.
     */
    public String forwardSocketSetup(@ParamName(APP_ID_KEY) String appID,
                                     @ParamName(AUTOMATICALLY_PAUSE_KEY) Boolean autoPause,
                                     @ParamName(PAGE_ID_KEY) Integer pageID) {
        String senderID = UUID.randomUUID().toString();
        NSDictionary dict = new NSDictionary();
        dict.put(APP_ID_KEY, appID);
        dict.put(AUTOMATICALLY_PAUSE_KEY, autoPause);
        dict.put(PAGE_ID_KEY, pageID);
        dict.put(SENDER_KEY, senderID);
        forwardedSocket.put(senderID, dict);
        invoke("_rpc_forwardSocketSetup:", dict);
        try {
            checkProtocolVersion(appID, senderID, pageID).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("Could not check protocol version", e);
        }
        return senderID;
    }

    @VisibleForTesting
    CompletableFuture<String> checkProtocolVersion(String appID,
                                                   String sender,
                                                   Integer pageID) {
        CompletableFuture<String> future;
        // The version is probed only once per sender. After that, the value stored by whenComplete
        // below is reused.
        if (forwardedSocket.get(sender).get(PROTOCOL_VERSION) == null) {
            // The probe sends Target.exists with version "1", so it is never wrapped. A failure
            // whose message equals TARGET_EXISTS_ERROR gives "1"; success or any other failure
            // gives "2".
            future = forwardSocketDataWithProtocolVersion(appID, sender, pageID, TARGET_EXISTS, null, "1").
                    handle((s, t) -> t != null && t.getMessage().equals(TARGET_EXISTS_ERROR) ? "1" : "2");
        } else {
            future = CompletableFuture.completedFuture(forwardedSocket.get(sender).get(PROTOCOL_VERSION).toString());
        }
        // Stores the result on the sender's dictionary so later calls take the cached branch; the
        // caller gets the future returned by whenComplete.
        return future.whenComplete((protocolVersion, error) -> forwardedSocket.get(sender).put(PROTOCOL_VERSION, protocolVersion));
    }

    /**
     * Builds a JSON-RPC message, registers a future under appID/id, and writes the bytes as socket
     * data. The returned future is completed by the inbound handler when a reply with the same ID
     * arrives, or failed when the write fails.
     */
    public CompletableFuture<String> forwardSocketDataWithProtocolVersion(String appID,
                                                                          String sender,
                                                                          Integer pageID,
                                                                          String method,
                                                                          Map<String, Object> params,
                                                                          String protocolVersion) {
        JsonRPCMessage data = new JsonRPCMessage();
        data.id = globalMessageID.getAndIncrement();
        data.method = method;
        data.params = params;
        String json = gson.toJson(data);
        CompletableFuture<String> ackFuture = null;
        // Under version 2, commands outside the Target domain are wrapped. For example, inner id
        // 41 becomes the "message" string of a Target.sendMessageToTarget request with id 42 and
        // the sender's targetId.
        if ("2".equals(protocolVersion) && !method.startsWith("Target")) {
            JsonRPCMessage wrapperData = new JsonRPCMessage();
            Map<String, Object> wrapperParams = new HashMap<>();
            try {
                // Blocks for up to getTargetIdsTimeout seconds until the inbound handler reports a
                // target for this sender; if none arrives, a failed future is returned and nothing
                // is sent.
                String targetId = targetIds.computeIfAbsent(sender, s -> new CompletableFuture<>()).get(getTargetIdsTimeout(), TimeUnit.SECONDS);
                wrapperParams.put(TARGET_ID, targetId);
            } catch (Exception e) {
                log.warn("Cannot acquire targetId", e);
                return CompletableFuture.failedFuture(e);
            }

            wrapperParams.put("message", json);
            wrapperData.id = globalMessageID.getAndIncrement();
            wrapperData.method = "Target.sendMessageToTarget";
            wrapperData.params = wrapperParams;
            json = gson.toJson(wrapperData);
            // The device's reply to the wrapper (id 42 in the example) completes this ack future
            // by the same key lookup as the main future.
            ackFuture = new CompletableFuture<>();
            pendingRequests.put(getFutureKey(appID, wrapperData.id), ackFuture);
        }
        NSDictionary dict = new NSDictionary();
        dict.put(APP_ID_KEY, appID);
        dict.put(PAGE_ID_KEY, pageID);
        dict.put(SOCKET_DATA_KEY, json.getBytes(StandardCharsets.UTF_8));
        dict.put(SENDER_KEY, sender);
        CompletableFuture<String> future = new CompletableFuture<>();
        // Registered before the write, so a fast reply can still find its future.
        pendingRequests.put(getFutureKey(appID, data.id), future);
        // On the normal path dispatchResponse has already removed the key, so nothing is logged.
        // The warning fires only when the future was completed some other way, such as a failed
        // write.
        future.whenComplete((s, t) -> {
            if (pendingRequests.remove(getFutureKey(appID, data.id)) != null) {
                log.warn("Removed future {} after completion with String: {} and Throwable: {} - {}", getFutureKey(appID, data.id), s, t == null ? t : t.getClass(), t == null ? t : t.getMessage());
            }
        });
        invoke(RPC_FORWARD_SOCKET_DATA, dict).addListener(write -> {
            if (!write.isSuccess()) {
                future.completeExceptionally(write.cause());
            }
        });
        // Runs after the write: version 2 waits briefly for the wrapper ack, and everything else
        // may get a version-based flush.
        if (ackFuture != null) {
            waitForAck(appID, sender, pageID, ackFuture);
        } else {
            iOS13Flush(appID, sender, pageID);
        }
        return future;
    }

    /**
     * Timeout in seconds for waiting on a sender's target ID.
     */
    public int getTargetIdsTimeout() {
        return 10;
    }

    /**
     * Reads ProductVersion from the memoized device info. For example, "12.4" sends nothing, while
     * "13.0" or "14.2" sends a Target.exists message for the sender.
     */
    @VisibleForTesting
    void iOS13Flush(String appID, String sender, Integer pageID) {
        String productVersion = deviceInfo.get().get("ProductVersion");
        ComparableVersion deviceVersion = new ComparableVersion(productVersion);
        // flush only on iOS 13.0 and later
        if (deviceVersion.isGreaterThanOrEqualTo(13, 0)) {
            sendTargetExists(appID, sender, pageID);
        }
    }

    /**
     * Waits only 20 ms for the ack. If it hasn't arrived by then, Target.exists is sent as a
     * flush. Interruption restores the interrupt flag before throwing, and a failed ack is
     * rethrown unchecked.
     */
    private void waitForAck(String appID, String sender, Integer pageID, CompletableFuture<String> ackFuture) {
        try {
            ackFuture.get(20, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for forwardSocketData ack");
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to receive forwardSocketData ack", e);
        } catch (TimeoutException e) {
            // iOS 13 flush
            sendTargetExists(appID, sender, pageID);
        }
    }

    /**
     * No future is registered for this ID, so its reply finds nothing in pendingRequests and goes
     * on to the dispatcher. The result of the write is ignored.
     */
    void sendTargetExists(String appID, String sender, Integer pageID) {// iOS 13 flush - {"id":104,"method":"Target.exists"}
        NSDictionary trigDict = new NSDictionary();
        trigDict.put(APP_ID_KEY, appID);
        trigDict.put(PAGE_ID_KEY, pageID);
        JsonRPCMessage trigData = new JsonRPCMessage();
        trigData.id = globalMessageID.getAndIncrement();
        trigData.method = TARGET_EXISTS;
        trigDict.put(SOCKET_DATA_KEY, gson.toJson(trigData).getBytes(StandardCharsets.UTF_8));
        trigDict.put(SENDER_KEY, sender);
        invoke(RPC_FORWARD_SOCKET_DATA, trigDict);
    }

    /**
     * thenComposeAsync runs the send, which can block on target IDs and the ack, on the common
     * pool rather than on the thread that completed the version probe. That thread is the inbound
     * handler's when a probe was sent.
     */
    public CompletableFuture<String> forwardSocketData(@ParamName(APP_ID_KEY) String appID,
                                                       @ParamName(SENDER_KEY) String sender,
                                                       @ParamName(PAGE_ID_KEY) Integer pageID,
                                                       String method,
                                                       Map<String, Object> params) {
        return checkProtocolVersion(appID, sender, pageID).thenComposeAsync((protocolVersion) -> forwardSocketDataWithProtocolVersion(appID, sender, pageID, method, params, protocolVersion));
    }

    /**
     * For example, app ID "com.app" and message 12 give "com.app/12"; the response path builds the
     * same key from the reply's ID.
     */
    private static String getFutureKey(String appID, Integer msgID) {
        return appID + "/" + msgID;
    }

    public void forwardDidClose(@ParamName(APP_ID_KEY) String appID,
                                @ParamName(SENDER_KEY) String sender,
                                @ParamName(PAGE_ID_KEY) Integer pageID) {
        NSDictionary dict = new NSDictionary();
        dict.put(APP_ID_KEY, appID);
        dict.put(SENDER_KEY, sender);
        dict.put(PAGE_ID_KEY, pageID);
        forwardDidClose(dict);
    }

    private void forwardDidClose(NSDictionary dict) {
        invoke("_rpc_forwardDidClose:", dict);
    }

    static class WebinspectorDispatcher implements Dispatcher<NSDictionary> {
        private final WebinspectorRPCHandler handler;
        private static final String UNABLE_TO_INVOKE_SELECTOR_ON_HANDLER = "Unable to invoke selector {} on handler";

        WebinspectorDispatcher(WebinspectorRPCHandler handler) {this.handler = handler;}

        @Override
        public AppleDeviceServiceHandler getDefaultHandler() {
            return handler;
        }

        @Override
        public CompletableFuture<NSDictionary> registerRequest(NSDictionary request) {
            return null;
        }

        /**
         * Returns true even when no handler method matched; that case is only logged in doInvoke.
         */
        @Override
        public boolean dispatch(NSDictionary message) {
            String selector = message.get(SELECTOR).toString();
            doInvoke(message, selector);
            return true;
        }

        void doInvoke(NSDictionary message, String selector) {
            String methodName = getMethodName(message);
            boolean invoked = tryToInvokeByParamNameAnnotation(message, methodName);
            if (!invoked) {
                invoked = tryToInvokeWithSingleParam(message, methodName);
            }
            if (!invoked) {
                log.warn("Unhandled selector {} in handler of class {}", selector, handler.getClass());
            }
        }

        /**
         * Checks the handler's class first, then the interfaces that class declares directly, then
         * moves up to the superclass, and stops at the first level where a method was invoked.
         */
        private boolean tryToInvokeWithSingleParam(NSDictionary message, String methodName) {
            Class c = getDefaultHandler().getClass();
            boolean invoked = false;
            while (!invoked && c != null) {
                if (tryToInvokeWithSingleParam(message, methodName, c, getDefaultHandler())) {
                    invoked = true;
                    break;
                }
                for (Class i : c.getInterfaces()) {
                    if (tryToInvokeWithSingleParam(message, methodName, i, getDefaultHandler())) {
                        invoked = true;
                        break;
                    }
                }
                c = c.getSuperclass();
            }
            return invoked;
        }

        private boolean tryToInvokeByParamNameAnnotation(NSDictionary message, String methodName) {
            boolean invoked = false;
            Class c = getDefaultHandler().getClass();

            while (!invoked && c != null) {
                if (tryToInvokeByParamNameAnnotation(message, methodName, c, getDefaultHandler())) {
                    invoked = true;
                    break;
                }
                for (Class i : c.getInterfaces()) {
                    if (tryToInvokeByParamNameAnnotation(message, methodName, i, getDefaultHandler())) {
                        invoked = true;
                        break;
                    }
                }
                c = c.getSuperclass();
            }
            return invoked;
        }

        /**
         * Uses the first one-parameter method with the name and converts the whole __argument to
         * that parameter's type. It returns true even when the call threw, so a failing method is
         * logged and no other method is tried.
         */
        private boolean tryToInvokeWithSingleParam(NSDictionary message, String methodName, Class clazz, Object h) {
            List<Method> methods = Arrays.stream(clazz.getMethods()).
                    filter(m -> m.getName().equals(methodName)).collect(Collectors.toList());
            if (!methods.isEmpty()) {
                for (Method m : methods) {
                    if (m.getParameterCount() == 1) {
                        Object param = convertNSObject(message.get(ARGUMENT), m.getParameterTypes()[0], m.getGenericParameterTypes()[0]);
                        try {
                            m.setAccessible(true);
                            m.invoke(h, param);
                        } catch (IllegalAccessException e) {
                            log.warn(UNABLE_TO_INVOKE_SELECTOR_ON_HANDLER, methodName, e);
                        } catch (InvocationTargetException e) {
                            log.warn(UNABLE_TO_INVOKE_SELECTOR_ON_HANDLER, methodName, e.getCause());
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Takes the first method with this name whose parameters can all be resolved by name; a
         * method with no parameters matches and is called with no arguments.
         */
        private boolean tryToInvokeByParamNameAnnotation(NSDictionary message, String methodName, Class clazz, Object h) {
            List<Method> methods = Arrays.stream(clazz.getMethods()).
                    filter(m -> m.getName().equals(methodName)).collect(Collectors.toList());
            if (!methods.isEmpty()) {
                for (Method m : methods) {
                    Object[] params;
                    if ((params = tryGetParamsByNameAnnotation(message, m)) != null) {
                        try {
                            m.setAccessible(true);
                            m.invoke(h, params);
                        } catch (IllegalAccessException e) {
                            log.warn(UNABLE_TO_INVOKE_SELECTOR_ON_HANDLER, methodName, e);
                        } catch (InvocationTargetException e) {
                            log.warn(UNABLE_TO_INVOKE_SELECTOR_ON_HANDLER, methodName, e.getCause());
                        }
                        return true;
                    }
                }
            }
            return false;
        }


        private String getMethodName(NSDictionary message) {
            // For example, "_rpc_applicationSentData:" becomes "applicationSentData".
            return message.get(SELECTOR).toString().replaceFirst("_rpc_", "").replace(":", "");
        }

        private Object[] tryGetParamsByNameAnnotation(NSDictionary message, Method m) {
            if (m.getParameterCount() == 0) {
                return new Object[]{};
            }
            Object[] params = new Object[m.getParameterCount()];

            Class<?>[] paramClasses = m.getParameterTypes();
            Type[] paramTypes = m.getGenericParameterTypes();
            String[] paramNames = new String[m.getParameterCount()];
            int foundNames = 0;
            for (int i = 0; i < m.getParameterCount(); i++) {
                Annotation[] annotations = m.getParameterAnnotations()[i];
                for (Annotation a : annotations) {
                    if (a.annotationType() == ParamName.class) {
                        paramNames[i] = ((ParamName) a).value();
                        foundNames++;
                        break;
                    }
                }
            }
            // A method that is only partly annotated is skipped here and left to the
            // single-parameter path.
            if (foundNames == m.getParameterCount()) {
                for (int i = 0; i < m.getParameterCount(); i++) {
                    NSObject object = ((NSDictionary) message.get(ARGUMENT)).get(paramNames[i]);
                    params[i] = convertNSObject(object, paramClasses[i], paramTypes[i]);
                }
                return params;
            }
            return null;
        }

        /**
         * Parameterized Map types are converted with their actual type arguments, and every other
         * type goes through toJavaObject(paramClass). Any conversion failure, including a null
         * object, is logged and gives null.
         */
        private <T> T convertNSObject(NSObject object, Class<T> paramClass, Type paramType) {
            try {
                if (Map.class.isAssignableFrom(paramClass) && paramType instanceof ParameterizedType) {
                    // dd-plist keeps its generic conversion private
                    Method toJavaObject = NSObject.class.getDeclaredMethod("toJavaObject", NSObject.class, Class.class, Type[].class);
                    toJavaObject.setAccessible(true);
                    Type[] types = ((ParameterizedType) paramType).getActualTypeArguments();
                    // it maps no dictionary to Object: such values stay plain
                    return (T) (types[types.length - 1] == Object.class ? object.toJavaObject()
                            : toJavaObject.invoke(object, object, paramClass, types));
                }
                return (T) object.toJavaObject(paramClass);
            } catch (Exception e) {
                log.warn("Cannot convert {} to java object of type {}", object, paramType, e);
                return null;
            }
        }

        /**
         * Only applicationSentData messages are routed to sub-dispatchers, and their destination
         * key (the sender ID) picks the sub-dispatcher; any other selector throws.
         */
        @Override
        public Object getSubDispatcherID(NSDictionary message) {
            String selector = message.get(SELECTOR).toString();
            if (!selector.equals("_rpc_applicationSentData:")) {
                throw new IllegalArgumentException("Message should not be dispatched by sub dispatcher");
            }
            NSDictionary argument = (NSDictionary) message.get(ARGUMENT);
            return argument.get(DESTINATION_KEY).toString();
        }

    }

    /**
     * Runs on the channel pipeline after the codec. It settles JSON-RPC responses and target-ID
     * bookkeeping before anything reaches the dispatcher.
     */
    static class WebinspectorInboundHandler extends SimpleChannelInboundHandler<NSDictionary> {
        private final ExecutorService executorService;
        private final WebinspectorDispatcher dispatcher;
        private final Map<String, CompletableFuture<String>> pendingRequests;
        private final Map<String, NSDictionary> forwardedSocket;
        private final Map<String, CompletableFuture<String>> targetIds;
        private final Map<String, ProvisionalTargetPair> provisionalTargets;

        public WebinspectorInboundHandler(ExecutorService executorService,
                                          WebinspectorDispatcher dispatcher,
                                          Map<String, CompletableFuture<String>> pendingRequests,
                                          Map<String, NSDictionary> forwardedSocket,
                                          Map<String, CompletableFuture<String>> targetIds,
                                          Map<String, ProvisionalTargetPair> provisionalTargets) {
            this.executorService = executorService;
            this.dispatcher = dispatcher;
            this.pendingRequests = pendingRequests;
            this.forwardedSocket = forwardedSocket;
            this.targetIds = targetIds;
            this.provisionalTargets = provisionalTargets;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, NSDictionary msg) {
            String selector = msg.get(SELECTOR).toString();
            NSDictionary arg = (NSDictionary) msg.get(ARGUMENT);
            NSString appID = (NSString) arg.get(APP_ID_KEY);
            NSString dest = (NSString) arg.get(DESTINATION_KEY);
            if (selector.equals("_rpc_applicationSentData:")) {
                String json = new String(((NSData) arg.get(MESSAGE_DATA_KEY)).bytes(), StandardCharsets.UTF_8);
                JsonRPCMessage jsonRPCMessage = gson.fromJson(json, JsonRPCMessage.class);
                if (jsonRPCMessage.method != null) {
                    if ("Target.targetCreated".equals(jsonRPCMessage.method)) {
                        jsonRPCMessage = handleTargetCreated(dest, json, jsonRPCMessage);
                    } else if ("Target.dispatchMessageFromTarget".equals(jsonRPCMessage.method)) {
                        // Unwraps a version 2 reply: the inner JSON replaces both the local string
                        // and the message data in the argument. Response matching then uses the
                        // inner ID registered in forwardSocketDataWithProtocolVersion, and the
                        // dispatcher sees the inner message.
                        json = (String) jsonRPCMessage.params.get("message");
                        jsonRPCMessage = gson.fromJson(json, JsonRPCMessage.class);
                        arg.put(MESSAGE_DATA_KEY, json.getBytes(StandardCharsets.UTF_8));
                    } else if ("Target.didCommitProvisionalTarget".equals(jsonRPCMessage.method)) {
                        handleDidCommitProvisionalTarget(dest, jsonRPCMessage);
                    } else if ("Target.targetDestroyed".equals(jsonRPCMessage.method)) {
                        handleTargetDestroyed(dest, jsonRPCMessage);
                    }
                }
                // A reply with an ID but no pending future, such as the reply to a Target.exists
                // flush, falls through and is dispatched like an event.
                if (jsonRPCMessage.id != null) { // is response to request
                    if (dispatchResponse(appID, json, jsonRPCMessage)) {
                        return;
                    }
                }
            } else if (selector.equals("_rpc_applicationDisconnected:")) {
                // The prefix comes from the message's app ID, so only that app's futures are
                // failed.
                releasePendingFutures(new Exception("Application Disconnected"), appID.toString(), pendingRequests);
            }
            // With an executor, handler methods run off the channel thread; without one they run
            // inline, in read order.
            if (executorService != null) {
                executorService.submit(() -> dispatcher.dispatch(msg));
            } else {
                dispatcher.dispatch(msg);
            }
        }

        /**
         * Handled only for senders set up through forwardSocketSetup. It records the target ID on
         * the sender's dictionary and completes its future, creating that future first if no send
         * has waited for it yet.
         */
        private JsonRPCMessage handleTargetCreated(NSString dest,
                                                   String json,
                                                   JsonRPCMessage jsonRPCMessage) {
            if (jsonRPCMessage.params != null
                    && jsonRPCMessage.params.get(TARGET_INFO) instanceof Map) {
                Map targetInfo = (Map) jsonRPCMessage.params.get(TARGET_INFO);
                if (forwardedSocket.containsKey(dest.getContent())) {
                    jsonRPCMessage = gson.fromJson(json, JsonRPCMessage.class);
                    log.debug("adding targetId {} for {}", targetInfo.get(TARGET_ID), dest.getContent());
                    forwardedSocket.get(dest.getContent()).put(TARGET_ID, targetInfo.get(TARGET_ID));
                    targetIds.computeIfAbsent(dest.getContent(), sender -> new CompletableFuture<>()).complete(targetInfo.get(TARGET_ID).toString());
                }
            }
            return jsonRPCMessage;
        }

        /**
         * putIfAbsent keeps the first recorded pair while one is still waiting for its old target
         * to be destroyed.
         */
        private void handleDidCommitProvisionalTarget(NSString dest, JsonRPCMessage jsonRPCMessage) {
            log.debug("handleDidCommitProvisionalTarget got called with: {}", jsonRPCMessage);
            if (jsonRPCMessage.params != null
                    && jsonRPCMessage.params.get(TARGET_INFO) instanceof Map) {
                Map targetInfo = (Map) jsonRPCMessage.params.get(TARGET_INFO);
                if (forwardedSocket.containsKey(dest.getContent())) {
                    log.debug("Adding provisional targetId {} for {} with {}", targetInfo.get(OLD_TARGET_ID), dest.getContent(), targetInfo.get(NEW_TARGET_ID));
                    provisionalTargets.putIfAbsent(dest.getContent(), new ProvisionalTargetPair(targetInfo.get(OLD_TARGET_ID).toString(), targetInfo.get(NEW_TARGET_ID).toString()));
                }
            }
        }

        /**
         * For example, after a commit with old A and new B, destroying A completes any waiting
         * future with B, installs a fresh completed future holding B, and stores B on the
         * dictionary. Destroying an ID other than A changes nothing.
         */
        private void handleTargetDestroyed(NSString dest, JsonRPCMessage jsonRPCMessage) {
            if (jsonRPCMessage.params != null
                    && jsonRPCMessage.params.get(TARGET_INFO) instanceof Map) {
                Map targetInfo = (Map) jsonRPCMessage.params.get(TARGET_INFO);
                if (forwardedSocket.containsKey(dest.getContent())) {
                    if (provisionalTargets.containsKey(dest.getContent())) {
                        log.debug("replacing targetId {} for {}", targetInfo.get(TARGET_ID), dest.getContent());
                        ProvisionalTargetPair targetIdPairs = provisionalTargets.get(dest.getContent());
                        if (targetIdPairs.getOldTargetId().equals(targetInfo.get(TARGET_ID))) {
                            provisionalTargets.remove(dest.getContent());
                            CompletableFuture<String> future = targetIds.get(dest.getContent());
                            if (future != null) {
                                future.complete(targetIdPairs.getNewTargetId());
                            }
                            targetIds.compute(dest.getContent(), (s, v) -> new CompletableFuture<>()).complete(targetIdPairs.getNewTargetId());
                            forwardedSocket.get(dest.getContent()).put(TARGET_ID, targetIdPairs.getNewTargetId());
                        }
                    } else {
                        // With no provisional pair, the target ID is dropped and its future
                        // failed. Waiters get an error, and later sends create a new future
                        // through computeIfAbsent and wait for the next target-created event.
                        log.debug("removing targetId {} for {}", targetInfo.get(TARGET_ID), dest.getContent());
                        forwardedSocket.get(dest.getContent()).remove(TARGET_ID);
                        CompletableFuture<String> future = targetIds.remove(dest.getContent());
                        if (future != null) {
                            future.completeExceptionally(new Exception("targetId removed"));
                        }
                    }
                }
            }
        }

        /**
         * Removes the future so a second reply with the same ID is not matched. A JSON-RPC error
         * fails it; otherwise the future gets the whole JSON text, which is the inner message
         * after unwrapping.
         */
        private boolean dispatchResponse(NSString appID, String json, JsonRPCMessage jsonRPCMessage) {
            String key = getFutureKey(appID.getContent(), jsonRPCMessage.id);
            CompletableFuture<String> future = pendingRequests.remove(key);
            if (future != null) {
                if (jsonRPCMessage.error != null) {
                    future.completeExceptionally(new JsonRPCException(jsonRPCMessage.error));
                } else {
                    future.complete(json);
                }
                return true;
            }
            return false;
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            Exception ex = new Exception("Channel Inactive");
            releasePendingFutures(ex, "", pendingRequests);
            dispatcher.getDefaultHandler().onChanelInactive(ex);
        }
    }
}

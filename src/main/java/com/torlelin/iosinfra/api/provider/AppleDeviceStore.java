/*
 * Creates typed clients for services on USB-attached iOS devices, and limits how many of each can
 * be open at once. Most factory methods follow the same path. They find the device by serial
 * through a short-lived usbmux query client, open a lockdown session, and ask lockdown to start a
 * named service. They then connect a new usbmux channel to the returned spec and wrap it in a
 * client. Calls made through INSTANCE go to invoke, which reads the permit annotations, takes
 * permits keyed by the serial argument and by a shared global key, and gives them back when the
 * returned client's channel closes or the call fails.
 */
package com.torlelin.iosinfra.api.provider;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.torlelin.iosinfra.afc.AFCClient;
import com.torlelin.iosinfra.afc.AFCClientFactory;
import com.torlelin.iosinfra.afc.crashreport.CrashReportCopyMobile;
import com.torlelin.iosinfra.afc.crashreport.CrashReportCopyMobileFactory;
import com.torlelin.iosinfra.api.AppleDeviceListener;
import com.torlelin.iosinfra.api.MissingAnnotationException;
import com.torlelin.iosinfra.api.TwoLevelSemaphore;
import com.torlelin.iosinfra.api.annotations.ClientGlobalPermits;
import com.torlelin.iosinfra.api.annotations.ClientPermits;
import com.torlelin.iosinfra.api.annotations.ParamName;
import com.torlelin.iosinfra.api.security.SupervisionSecurityService;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.api.service.LockdownPairRecord;
import com.torlelin.iosinfra.api.service.accessibilityinspector.AccessibilityInspectorHandler;
import com.torlelin.iosinfra.api.service.mounter.ImageMounterService;
import com.torlelin.iosinfra.api.service.notificationproxy.NotificationProxyHandler;
import com.torlelin.iosinfra.api.service.webinspector.WebinspectorRPCHandler;
import com.torlelin.iosinfra.api.service.webinspector.WebinspectorRPCService;
import com.torlelin.iosinfra.dl.screenshotr.ScreenshotrClient;
import com.torlelin.iosinfra.dl.screenshotr.ScreenshotrClientFactory;
import com.torlelin.iosinfra.dtx.DTXClient;
import com.torlelin.iosinfra.dtx.DTXClientFactory;
import com.torlelin.iosinfra.dtx.accessibilityinspector.AccessibilityInspectorClient;
import com.torlelin.iosinfra.dtx.accessibilityinspector.AccessibilityInspectorFactory;
import com.torlelin.iosinfra.lockdown.LockdownClient;
import com.torlelin.iosinfra.lockdown.LockdownClientFactory;
import com.torlelin.iosinfra.notificationProxy.NotificationProxyClient;
import com.torlelin.iosinfra.notificationProxy.NotificationProxyClientFactory;
import com.torlelin.iosinfra.plist.activation.MobileActivationClient;
import com.torlelin.iosinfra.plist.activation.MobileActivationClientFactory;
import com.torlelin.iosinfra.plist.cyder.CyderClientFactory;
import com.torlelin.iosinfra.plist.cyder.TCPSizeHeaderSocketClient;
import com.torlelin.iosinfra.plist.cyder.TCPSizeHeaderSocketClientFactory;
import com.torlelin.iosinfra.plist.debugserver.DebugServerClient;
import com.torlelin.iosinfra.plist.debugserver.DebugServerClientFactory;
import com.torlelin.iosinfra.plist.debugserver.DebugServerHandler;
import com.torlelin.iosinfra.plist.device_http_client.HttpClient;
import com.torlelin.iosinfra.plist.device_http_client.HttpClientFactory;
import com.torlelin.iosinfra.plist.diagnostics.DiagnosticsRelayClient;
import com.torlelin.iosinfra.plist.diagnostics.DiagnosticsRelayClientFactory;
import com.torlelin.iosinfra.plist.housearrest.HouseArrestClient;
import com.torlelin.iosinfra.plist.housearrest.HouseArrestClientFactory;
import com.torlelin.iosinfra.plist.mcinstall.MCInstallClient;
import com.torlelin.iosinfra.plist.mcinstall.MCInstallClientFactory;
import com.torlelin.iosinfra.plist.multiple.installation.InstallationClient;
import com.torlelin.iosinfra.plist.multiple.installation.InstallationClientFactory;
import com.torlelin.iosinfra.plist.sbservices.SpringBoardServicesClient;
import com.torlelin.iosinfra.plist.sbservices.SpringBoardServicesClientFactory;
import com.torlelin.iosinfra.simulatelocation.SimulateLocationClient;
import com.torlelin.iosinfra.simulatelocation.SimulateLocationClientFactory;
import com.torlelin.iosinfra.string.SimpleStringClient;
import com.torlelin.iosinfra.string.SimpleStringClientFactory;
import com.torlelin.iosinfra.string.crashreport.CrashReportMover;
import com.torlelin.iosinfra.string.crashreport.CrashReportMoverFactory;
import com.torlelin.iosinfra.usbmux.PairRecordDataMissing;
import com.torlelin.iosinfra.usbmux.UsbmuxChannelFactory;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;
import com.torlelin.iosinfra.usbmux.UsbmuxNettyClient;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Acts both as the real provider and as the proxy's invocation handler, so one object supplies the
 * implementation and the permit checks.
 */
public class AppleDeviceStore implements AppleDeviceProvider, InvocationHandler {

    /**
     * Handed to the TwoLevelSemaphore constructor; its unit and meaning are set by that class.
     */
    private static final int CLIENT_QUEUE_TIMEOUT = 45;
    private static final String SN = "SN";
    private static final String GLOBAL_KEY = "global";
    /**
     * Proxy over AppleDeviceProvider. Callers must use it for limits to apply, because calling
     * INTERNAL_INSTANCE directly skips invoke and takes no permits.
     */
    public static final AppleDeviceProvider INSTANCE;
    static final AppleDeviceStore INTERNAL_INSTANCE;
    /**
     * Static, so permit counts are shared process-wide across every call; keys are device serials
     * plus GLOBAL_KEY.
     */
    private static final TwoLevelSemaphore clientsPermits = new TwoLevelSemaphore(CLIENT_QUEUE_TIMEOUT);

    /**
     * Read once at class load. Limiting stays on for an unset property or any value except the
     * exact lowercase string "false".
     */
    private static final boolean LIMIT_CLIENTS = !"false".equals(System.getProperty("ios.limit.clients"));

    private final Logger log = LoggerFactory.getLogger(AppleDeviceStore.class);

    static {
        // Must be assigned before the proxy is built, because the proxy uses it as its handler and
        // invoke calls methods on it.
        INTERNAL_INSTANCE = new AppleDeviceStore();
        INSTANCE = (AppleDeviceProvider) Proxy.newProxyInstance(AppleDeviceStore.class.getClassLoader(),
                new Class[]{AppleDeviceProvider.class}, INTERNAL_INSTANCE);
    }

    /**
     * Each call opens a new usbmux channel; every caller here closes it with try-with-resources.
     */
    public UsbmuxNettyClient getQueriesClient() {
        return new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel());
    }

    @Override
    @ClientPermits(15)
    public TCPSizeHeaderSocketClient newTCPSizeHeaderSocketClient(@ParamName(SN) String serialNumber, int port) throws Exception {
        // Throws AppleDeviceProviderException if the serial is not in the current usbmux device
        // list.
        UsbmuxDevice dev = getDevice(serialNumber);
        return getConnectedClient(TCPSizeHeaderSocketClientFactory.getServiceSpec(dev, port), new TCPSizeHeaderSocketClientFactory());
    }

    @Override
    public List<String> getAvailableDevices(boolean refresh) throws AppleDeviceProviderException, InterruptedException {
        List<String> devices;
        try {
            // The query client is closed as soon as the list is read, even if clearInactive
            // throws.
            try (UsbmuxNettyClient client = getQueriesClient()) {
                devices = client.list().stream().map(UsbmuxDevice::getSerialNumber).collect(Collectors.toList());
                List<String> copy = new ArrayList<>(devices);
                copy.add(GLOBAL_KEY); // so that it will not be cleared
                // With devices A and B listed, this passes [A, B, global], so permit state for any
                // other serial may be dropped while the global pool is kept.
                clientsPermits.clearInactive(copy);
            }
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so callers see the underlying failure as the cause.
            throw new AppleDeviceProviderException("Unable to refresh available devices", e.getCause());
        } catch (TimeoutException e) {
            throw new AppleDeviceProviderException("Refresh available devices timed out", e);
        }
        // Returns the list without GLOBAL_KEY, because only the copy was given the extra entry.
        return devices;
    }

    @Override
    public void registerDeviceListener(AppleDeviceListener listener, Object registrationToken) {
        throw new UnsupportedOperationException("Register Device Listener is not supported yet.");
    }

    @Override
    public void unregisterDeviceListener(Object registrationToken) {
        throw new UnsupportedOperationException("Un-register Device Listener is not supported yet.");
    }

    /**
     * Queries usbmux on every call and returns the first device whose serial matches exactly.
     */
    private UsbmuxDevice getDevice(String serialNumber) throws AppleDeviceProviderException, ExecutionException, InterruptedException, TimeoutException {
        try (UsbmuxNettyClient client = getQueriesClient()) {
            return client.list().stream().filter(d -> serialNumber.equals(d.getSerialNumber())).findFirst().orElseThrow(
                    () -> new AppleDeviceProviderException("No available device with UDID " + serialNumber, null));
        }
    }

    /**
     * Opens a dedicated channel per service client. On failure the channel is closed before
     * rethrowing; on success it stays open and belongs to the returned client, whose close future
     * invoke watches.
     */
    private <C extends DeviceServiceClient> C getConnectedClient(DeviceServiceSpec serviceSpec, DeviceServiceClientFactory<C> factory) throws Exception {
        UsbmuxNettyClient usbmuxNettyClient = new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel());
        try {
            return usbmuxNettyClient.connect(serviceSpec, factory);
        } catch (Exception ex) {
            usbmuxNettyClient.close();
            throw ex;
        }
    }

    @Override
    @ClientPermits(10)
    public DebugServerClient newDebugServer(@ParamName(SN) String serialNumber, DebugServerHandler handler,
                                            ExecutorService executorService) throws Exception {
        // The lockdown session closes when this block ends. The service client uses its own
        // channel from getConnectedClient, so it keeps working after the session is gone.
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            // The boolean is the same flag that newDTXClient passes through as trusted.
            DeviceServiceSpec serviceSpec = lockdownService.startService(DebugServerClientFactory.getServiceIdentifier(), true);
            // Handler and executor are put on the spec before connecting so that they are present
            // when the factory builds the client.
            serviceSpec.setHandler(handler);
            serviceSpec.setExecutorService(executorService);
            return getConnectedClient(serviceSpec, new DebugServerClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public HttpClient newCyderClient(@ParamName(SN) String serialNumber, int port) throws Exception {
        UsbmuxDevice dev = getDevice(serialNumber);
        return getConnectedClient(HttpClientFactory.getServiceSpec(dev, port), new CyderClientFactory());
    }

    @Override
    @ClientPermits(15)
    public HttpClient newHttpClient(@ParamName(SN) String serialNumber, int port) throws Exception {
        UsbmuxDevice dev = getDevice(serialNumber);
        return getConnectedClient(HttpClientFactory.getServiceSpec(dev, port), new HttpClientFactory());
    }

    /**
     * Takes two permits: one from the shared global pool with limit 10, and one keyed by this
     * device's serial with limit 2.
     */
    @Override
    @ClientGlobalPermits(10)
    @ClientPermits(2)
    public InstallationClient newInstallationClient(@ParamName(SN) String serialNumber, ExecutorService executorService) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(InstallationClientFactory.getServiceIdentifier(), true);
            serviceSpec.setExecutorService(executorService);
            return getConnectedClient(serviceSpec, new InstallationClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public AFCClient newAFCClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(AFCClientFactory.getServiceIdentifier(), true);
            return getConnectedClient(serviceSpec, new AFCClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public AFCClient newAFCClient(@ParamName(SN) String serialNumber, String bundleId, String type) throws Exception {
        // A switch on a null String throws NullPointerException, so type must be non-null; any
        // value other than the two listed throws IllegalStateException.
        switch (type) {
            case "DOCUMENTS":
                // newHouseArrestClient is called on this object, not the proxy, so only this
                // method's permits are taken; they are released when the returned AFCClient's
                // channel closes.
                return newHouseArrestClient(serialNumber).vendDocuments(bundleId);
            case "CONTAINER":
                return newHouseArrestClient(serialNumber).vendContainer(bundleId);
            default:
                throw new IllegalStateException("Type " + type + " not implemmented");
        }
    }

    @Override
    @ClientPermits(10)
    public HouseArrestClient newHouseArrestClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(HouseArrestClientFactory.getServiceIdentifier(), true);
            return getConnectedClient(serviceSpec, new HouseArrestClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public DTXClient newDTXClient(@ParamName(SN) String serialNumber, String serviceIdentifier, ExecutorService executorService) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(serviceIdentifier, true);
            serviceSpec.setExecutorService(executorService);
            return getConnectedClient(serviceSpec, new DTXClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public DTXClient newDTXClient(@ParamName(SN) String serialNumber, String serviceIdentifier, ExecutorService executorService, boolean trusted) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(serviceIdentifier, trusted);
            serviceSpec.setExecutorService(executorService);
            return getConnectedClient(serviceSpec, new DTXClientFactory());
        }
    }

    @Override
    @ClientPermits(2)
    public SpringBoardServicesClient newSpringBoardServicesClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            // The service name is fixed here, while the other factories supply theirs.
            DeviceServiceSpec serviceSpec = lockdownService.startService("com.apple.springboardservices", true);
            return getConnectedClient(serviceSpec, new SpringBoardServicesClientFactory());
        }
    }

    /**
     * Has no permit annotation, so invoke calls it directly. Every failure, including an unknown
     * serial, becomes AppleDeviceProviderException with the original as its cause. The caller owns
     * the returned service and must close it.
     */
    @Override
    public LockdownService getLockdownService(@ParamName(SN) String serialNumber) throws AppleDeviceProviderException {
        try {
            LockdownService lockdownService = createLockdownService(getDevice(serialNumber));
            // The session is started before returning, so callers can call startService at once.
            lockdownService.startSession();
            return lockdownService;
        } catch (Exception e) {
            throw new AppleDeviceProviderException("Unable to connect to lockdown on " + serialNumber, e);
        }
    }

    /**
     * Connects to lockdown without a pair record and without starting a session, for uses that do
     * not need pairing.
     */
    @Override
    public LockdownService getNonTrustedLockdown(@ParamName(SN) String serialNumber) throws AppleDeviceProviderException {
        try {
            LockdownClient lockdownClient = getConnectedClient(LockdownClientFactory.getServiceSpec(getDevice(serialNumber)),
                    new LockdownClientFactory());
            return new LockdownService(lockdownClient, null);
        } catch (Exception e) {
            throw new AppleDeviceProviderException("Unable to connect to lockdown on " + serialNumber, e);
        }
    }

    /**
     * Create and connect to lockdown
     */
    private LockdownService createLockdownService(UsbmuxDevice device) throws Exception {
        // Stays null if reading fails; the lockdown connection is then built without a pair
        // record.
        NSDictionary devicePairRecord = null;

        // The pair record is read over its own short-lived query channel, separate from the
        // lockdown channel opened below.
        try (UsbmuxNettyClient client = getQueriesClient()) {
            devicePairRecord = client.readPairRecord(device);
        } catch (Exception e) {
            // A missing or unreadable pair record is only logged, not thrown, so lockdown still
            // connects; any step that needs the record fails later instead.
            log.warn("Unable to read pair record for {}", device.getSerialNumber(), e);
        }

        LockdownClient lockdownClient = getConnectedClient(LockdownClientFactory.getServiceSpec(device),
                new LockdownClientFactory());

        return new LockdownService(lockdownClient, devicePairRecord);
    }

    @Override
    @ClientPermits(10)
    public MCInstallClient newMCInstallService(@ParamName(SN) String serialNumber, SupervisionSecurityService supervisionSecurityService) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService("com.apple.mobile.MCInstall", true);
            // The supervision service is attached after connecting, so it is not available while
            // the client is being constructed.
            MCInstallClient retClient = getConnectedClient(serviceSpec, new MCInstallClientFactory());
            retClient.setSupervisionSecurityService(supervisionSecurityService);
            return retClient;
        }
    }

    @Override
    @ClientPermits(10)
    public ImageMounterService newImageMounterService(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService("com.apple.mobile.mobile_image_mounter", true);
            // Unlike the other factories, this connects a raw channel without a client factory and
            // then wraps the spec itself.
            UsbmuxNettyClient usbmuxNettyClient = new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel());
            try {
                // If connecting fails, the channel is closed before the exception is rethrown so
                // it does not leak.
                usbmuxNettyClient.connect(serviceSpec);
            } catch (Exception ex) {
                usbmuxNettyClient.close();
                throw ex;
            }
            // The channel is stored on the spec only after a successful connect, since
            // ImageMounterService reads it from the spec.
            serviceSpec.setChannel(usbmuxNettyClient.getChannel());
            return new ImageMounterService(serviceSpec);
        }
    }

    @Override
    @ClientPermits(10)
    public WebinspectorRPCService newWebinspectorService(@ParamName(SN) String serialNumber, WebinspectorRPCHandler rpcHandler,
                                                         ExecutorService executorService) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService("com.apple.webinspector", true);
            UsbmuxNettyClient usbmuxNettyClient = new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel());
            try {
                usbmuxNettyClient.connect(serviceSpec);
            } catch (Exception ex) {
                usbmuxNettyClient.close();
                throw ex;
            }
            // Handler, executor and channel are all set after the connection succeeds and before
            // the service object is built from the spec.
            serviceSpec.setHandler(rpcHandler);
            serviceSpec.setExecutorService(executorService);
            serviceSpec.setChannel(usbmuxNettyClient.getChannel());
            return new WebinspectorRPCService(serviceSpec);
        }
    }

    @Override
    @ClientPermits(10)
    public SimpleStringClient newSyslogClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService("com.apple.syslog_relay", true);
            return getConnectedClient(serviceSpec, new SimpleStringClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public CrashReportMover newCrashReportMover(@ParamName(SN) String serialNumber, ExecutorService executorService) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(CrashReportMoverFactory.getServiceIdentifier(), true);
            serviceSpec.setExecutorService(executorService);
            return getConnectedClient(serviceSpec, new CrashReportMoverFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public CrashReportCopyMobile newCrashReportCopyMobile(@ParamName(SN) String serialNumber, ExecutorService executorService) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(CrashReportCopyMobileFactory.getServiceIdentifier(), true);
            serviceSpec.setExecutorService(executorService);
            return getConnectedClient(serviceSpec, new CrashReportCopyMobileFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public AccessibilityInspectorClient newAccessibilityInspectorClient(@ParamName(SN) String serialNumber, AccessibilityInspectorHandler handler) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService("com.apple.accessibility.axAuditDaemon.remoteserver", true);
            serviceSpec.setHandler(handler);
            return getConnectedClient(serviceSpec, new AccessibilityInspectorFactory());
        }
    }

    /**
     * Package-private helper that reads a pair record over its own query channel, closed on
     * return.
     */
    NSDictionary readPairRecord(UsbmuxDevice device) throws SAXException, InterruptedException, ExecutionException,
            ParseException, PropertyListFormatException, ParserConfigurationException, PairRecordDataMissing, IOException {
        try (UsbmuxNettyClient client = getQueriesClient()) {
            return client.readPairRecord(device);
        }
    }

    @Override
    @ClientPermits(10)
    public NotificationProxyClient newNotificationServiceClient(@ParamName(SN) String serialNumber, NotificationProxyHandler handler) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService("com.apple.mobile.notification_proxy", true);
            serviceSpec.setHandler(handler);
            return getConnectedClient(serviceSpec, new NotificationProxyClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public MobileActivationClient newMobileActivationClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec = lockdownService.startService(MobileActivationClientFactory.getServiceIdentifier(), true);
            return getConnectedClient(serviceSpec, new MobileActivationClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public SimulateLocationClient newSimulateLocationClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            // Started with the flag false, as for the diagnostics and screenshot clients below.
            DeviceServiceSpec serviceSpec =
                    lockdownService.startService(SimulateLocationClientFactory.getServiceIdentifier(), false);
            return getConnectedClient(serviceSpec, new SimulateLocationClientFactory());
        }
    }

    @Override
    @ClientPermits(10)
    public DiagnosticsRelayClient newDiagnosticsRelayClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec =
                    lockdownService.startService(DiagnosticsRelayClientFactory.getServiceIdentifier(), false);
            return getConnectedClient(serviceSpec, new DiagnosticsRelayClientFactory());
        }
    }

    @Override
    @ClientPermits(2)
    public ScreenshotrClient newScreenshotrClient(@ParamName(SN) String serialNumber) throws Exception {
        try (LockdownService lockdownService = getLockdownService(serialNumber)) {
            DeviceServiceSpec serviceSpec =
                    lockdownService.startService(ScreenshotrClientFactory.getServiceIdentifier(), false);
            return getConnectedClient(serviceSpec, new ScreenshotrClientFactory());
        }
    }

    @Override
    public LockdownPairRecord getPairRecord(String serialNumber) throws SAXException, InterruptedException,
            ExecutionException, ParseException, PropertyListFormatException, ParserConfigurationException, PairRecordDataMissing, IOException {

        // Reads the record by serial string directly, without first checking that the device is in
        // the current list.
        try (UsbmuxNettyClient usbmuxNettyClient = getQueriesClient()) {
            NSDictionary pairRecord = usbmuxNettyClient.readPairRecord(serialNumber);
            // The dictionary is captured in the lambda, so the record stays readable after the
            // query client has closed.
            return () -> pairRecord;
        }
    }

    /**
     * Returns 0 when the annotation is absent; invoke treats 0 as no per-device limit.
     */
    @VisibleForTesting
    static int getClientPermitsValue(Method method) {
        if (method.isAnnotationPresent(ClientPermits.class)) {
            ClientPermits annotation = method.getAnnotation(ClientPermits.class);
            return annotation.value();
        }
        return 0;
    }

    /**
     * Returns 0 when the annotation is absent; invoke treats 0 as no global limit.
     */
    private int getClientGlobalPermitsValue(Method method) {
        if (method.isAnnotationPresent(ClientGlobalPermits.class)) {
            ClientGlobalPermits annotation = method.getAnnotation(ClientGlobalPermits.class);
            return annotation.value();
        }
        return 0;
    }

    @VisibleForTesting
    static int getSNParamAnnotationIndex(Method method) {
        for (int i = 0; i < method.getParameterCount(); i++) {
            Annotation[] annotations = method.getParameterAnnotations()[i];
            for (Annotation a : annotations) {
                if (a.annotationType() == ParamName.class &&
                        ((ParamName) a).value().equals(SN)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Nonnull
    private String getSNByAnnotation(Method method, Object[] args) {
        int index = getSNParamAnnotationIndex(method);
        if (index >= 0) {
            return (String) args[index];
        }

        throw new MissingAnnotationException("No @ParamName(SN) annotation in " + method.getName());
    }

    /**
     * Acquires the global permit first, then the device permit. If the device acquire throws, the
     * global permit is released before rethrowing, so a failed call never keeps a permit. For
     * newInstallationClient this takes global with limit 10, then the serial with limit 2.
     */
    private void acquireSemaphores(Integer localMaxPermits, Integer globalMaxPermits, String localKey, String methodName) throws InterruptedException {
        if (globalMaxPermits > 0) {
            clientsPermits.acquireSemaphore(GLOBAL_KEY, methodName, globalMaxPermits);
        }

        if (localMaxPermits > 0) {
            try {
                clientsPermits.acquireSemaphore(localKey, methodName, localMaxPermits);
            } catch (Exception e) {
                if (globalMaxPermits > 0) {
                    clientsPermits.releaseSemaphore(GLOBAL_KEY, methodName);
                }
                throw e;
            }
        }
    }

    /**
     * Mirrors acquireSemaphores. Each release is guarded by the same positive-limit check as its
     * acquire, so only permits that were taken are returned.
     */
    private void releaseSemaphores(Integer localMaxPermits, Integer globalMaxPermits, String localKey, String methodName) {
        if (globalMaxPermits > 0) {
            clientsPermits.releaseSemaphore(GLOBAL_KEY, methodName);
        }
        if (localMaxPermits > 0) {
            clientsPermits.releaseSemaphore(localKey, methodName);
        }
    }

    /**
     * Matches by name and exact parameter types on the given class only; inherited or undeclared
     * methods give null.
     */
    private Method findMethod(Class<?> clazz, Method method) {
        try {
            return clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void logExistingConnections(String prefix) {
        if (log.isTraceEnabled()) {
            log.trace("{} Existing connections: {}", prefix,
                    DeviceServiceSpec.getSpecRefs().stream().map(Objects::toString).collect(Collectors.joining("\n")));
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The lookup is on the implementation class because the permit annotations sit on its
        // methods, while the proxy passes in the interface's Method.
        Method declaredMethod = findMethod(INTERNAL_INSTANCE.getClass(), method);
        if (declaredMethod == null) {
            // not declared on this class: invoke the interface's own method directly, without permits
            declaredMethod = findMethod(AppleDeviceProvider.class, method);
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(INTERNAL_INSTANCE, args);
        }

        // When limiting is off, every method skips this block, whatever its annotations say.
        if (LIMIT_CLIENTS) {
            int localMaxPermits = getClientPermitsValue(declaredMethod);
            int globalMaxPermits = getClientGlobalPermitsValue(declaredMethod);
            if (localMaxPermits > 0 || globalMaxPermits > 0) {
                // The serial is read only when some limit applies, so methods without permit
                // annotations need no SN parameter.
                String localKey = getSNByAnnotation(declaredMethod, args);
                String methodName = declaredMethod.getName();
                // If this throws, no permit is held, because acquireSemaphores has already undone
                // its own partial work.
                acquireSemaphores(localMaxPermits, globalMaxPermits, localKey, methodName);

                DeviceServiceClient client;
                try {
                    // The cast is needed because the client's channel close decides when permits
                    // return; a result that is not a DeviceServiceClient throws ClassCastException
                    // and is handled by the second catch below.
                    client = (DeviceServiceClient) declaredMethod.invoke(INTERNAL_INSTANCE, args);
                    log.trace("Calling {} returned channel with spec: {}", methodName, client.getServiceSpec());
                } catch (InvocationTargetException e) {
                    releaseSemaphores(localMaxPermits, globalMaxPermits, localKey, methodName);
                    logExistingConnections(String.format("Caught %s from a call to %s.", e.getCause().getClass().getCanonicalName(), methodName));
                    throw e.getCause() != null ? e.getCause() : e;
                } catch (Exception t) {
                    releaseSemaphores(localMaxPermits, globalMaxPermits, localKey, methodName);
                    logExistingConnections(String.format("Caught %s from a call to %s.", t.getClass().getCanonicalName(), methodName));
                    throw t;
                }

                // permits are held until the client's channel closes
                client.getChannel().closeFuture().addListener(f -> {
                    // Runs once when the channel closes, whether the close is normal or caused by
                    // an error, so each successful call releases exactly the permits it acquired.
                    releaseSemaphores(localMaxPermits, globalMaxPermits, localKey, methodName);
                    log.trace("Channel closed for method: {}, spec: {}", methodName, client.getServiceSpec());
                });

                // Permits stay held after returning, until the client's channel closes.
                return client;
            }
        }

        // no permit annotations, or client limiting is disabled: call directly
        try {
            // Used for methods without permit limits, and for all methods when limiting is
            // disabled.
            return declaredMethod.invoke(INTERNAL_INSTANCE, args);
        } catch (InvocationTargetException e) {
            // Unwraps so callers get the method's own exception rather than the reflection
            // wrapper.
            throw e.getCause() != null ? e.getCause() : e;
        }

    }

}

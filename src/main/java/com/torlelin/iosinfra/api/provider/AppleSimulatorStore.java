/*
 * Simulator-backed provider that supports a single service, the webinspector: it asks the path
 * provider for that simulator's socket path, opens a Unix domain channel to it, and wraps the
 * channel, the caller's handler and executor, and the simulator info in a DeviceServiceSpec. Both
 * providers must be injected once through their setters before that call, since the shared
 * INSTANCE is created without them. Device listing returns an empty list and the listener methods
 * only log a warning. Every other factory and lookup throws IllegalStateException.
 */
package com.torlelin.iosinfra.api.provider;

import com.torlelin.iosinfra.afc.AFCClient;
import com.torlelin.iosinfra.afc.crashreport.CrashReportCopyMobile;
import com.torlelin.iosinfra.api.AppleDeviceListener;
import com.torlelin.iosinfra.api.security.SupervisionSecurityService;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.api.service.LockdownPairRecord;
import com.torlelin.iosinfra.api.service.accessibilityinspector.AccessibilityInspectorHandler;
import com.torlelin.iosinfra.api.service.mounter.ImageMounterService;
import com.torlelin.iosinfra.api.service.notificationproxy.NotificationProxyHandler;
import com.torlelin.iosinfra.api.service.webinspector.WebinspectorRPCHandler;
import com.torlelin.iosinfra.api.service.webinspector.WebinspectorRPCService;
import com.torlelin.iosinfra.channel.SocketChannelFactory;
import com.torlelin.iosinfra.dl.screenshotr.ScreenshotrClient;
import com.torlelin.iosinfra.dtx.DTXClient;
import com.torlelin.iosinfra.dtx.accessibilityinspector.AccessibilityInspectorClient;
import com.torlelin.iosinfra.notificationProxy.NotificationProxyClient;
import com.torlelin.iosinfra.plist.activation.MobileActivationClient;
import com.torlelin.iosinfra.plist.cyder.TCPSizeHeaderSocketClient;
import com.torlelin.iosinfra.plist.debugserver.DebugServerClient;
import com.torlelin.iosinfra.plist.debugserver.DebugServerHandler;
import com.torlelin.iosinfra.plist.device_http_client.HttpClient;
import com.torlelin.iosinfra.plist.diagnostics.DiagnosticsRelayClient;
import com.torlelin.iosinfra.plist.housearrest.HouseArrestClient;
import com.torlelin.iosinfra.plist.mcinstall.MCInstallClient;
import com.torlelin.iosinfra.plist.multiple.installation.InstallationClient;
import com.torlelin.iosinfra.plist.sbservices.SpringBoardServicesClient;
import com.torlelin.iosinfra.simulatelocation.SimulateLocationClient;
import com.torlelin.iosinfra.string.SimpleStringClient;
import com.torlelin.iosinfra.string.crashreport.CrashReportMover;

import io.netty.channel.Channel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public class AppleSimulatorStore implements AppleDeviceProvider {

    /**
     * Process-wide instance; because the setters refuse a second assignment, whatever configures
     * INSTANCE first fixes its providers for as long as this object lives.
     */
    public static final AppleSimulatorStore INSTANCE = new AppleSimulatorStore();

    /**
     * Taken once when the store is constructed and used to open the Unix domain channel for each
     * webinspector request.
     */
    private final SocketChannelFactory socketChannelFactory = SocketChannelFactory.getInstance();

    /**
     * Null until setPathProvider runs; newWebinspectorService dereferences it without a check, so
     * calling that method first fails with a NullPointerException.
     */
    private SimulatorServicePathProvider pathProvider;
    /**
     * Maps a simulator serial number to the key/value info attached to each service spec; it
     * follows the same set-once, must-be-set-first rule as pathProvider.
     */
    private Function<String, Map<String, String>> simultorInfoProvider;

    public void setPathProvider(SimulatorServicePathProvider pathProvider) {
        // The null check makes this set-once: a second non-null assignment throws
        // IllegalStateException, but if the first call passed null the field stays null and a
        // later call still succeeds.
        if(null != this.pathProvider)
            throw new IllegalStateException("Internal error - trying to set Socket path provider more than once is not allowed.");

        this.pathProvider = pathProvider;
    }

    public void setSimultorInfoProvider(Function<String, Map<String, String>> simultorInfoProvider) {
        // Same guard as setPathProvider: for example, set(f) followed by set(g) throws, while
        // set(null) followed by set(g) stores g.
        if(null != this.simultorInfoProvider)
            throw new IllegalStateException("Internal error - trying to set Simulator info provider more than once is not allowed.");

        this.simultorInfoProvider = simultorInfoProvider;
    }

    @Override
    public WebinspectorRPCService newWebinspectorService(String serialNumber, WebinspectorRPCHandler rpcHandler, ExecutorService executorService) throws Exception {
        // Constructed with nulls, false and -1; the executor, handler, channel and device info are
        // then set explicitly below.
        DeviceServiceSpec deviceServiceSpec = new DeviceServiceSpec(null, false, -1, null);
        deviceServiceSpec.setExecutorService(executorService);
        deviceServiceSpec.setHandler(rpcHandler);
        // toString() turns whatever the path provider returns into the socket path string; a null
        // return from the provider fails here.
        String path = pathProvider.webinspector(serialNumber).toString();
        log.trace("Got path for webinspctor of {} : {}", serialNumber, path);
        // Opens a Unix domain socket channel rather than a network connection; any failure from
        // the factory propagates out, since this method declares throws Exception.
        Channel channel = socketChannelFactory.newChannelForUnixDomain(path);
        deviceServiceSpec.setChannel(channel);
        // The info provider is queried again on every call, and its map becomes the spec's device
        // info, the role getInfo() plays for real devices in LockdownService.startService.
        deviceServiceSpec.setDeviceInfo(simultorInfoProvider.apply(serialNumber));
        return new WebinspectorRPCService(deviceServiceSpec);
    }

    @Override
    public List<String> getAvailableDevices(boolean refresh) throws AppleDeviceProviderException, InterruptedException {
        log.warn("getAvailableDevices not implemented for simulators");
        return Collections.emptyList();
    }

    @Override
    public void registerDeviceListener(AppleDeviceListener appleDeviceListener, Object registrationToken) {
        // The listener is neither stored nor called, so registrants are never notified about
        // simulators; unregistering is likewise a logged no-op.
        log.warn("registerDeviceListener not implemented for simulators");
    }

    @Override
    public void unregisterDeviceListener(Object registrationToken) {
        log.warn("unregisterDeviceListener not implemented for simulators");
    }

    @Override
    public DebugServerClient newDebugServer(String serialNumber, DebugServerHandler debugServerHandler, ExecutorService handlerExecutorService) throws Exception {
        // Unsupported operations throw the unchecked IllegalStateException instead of returning
        // null, so a caller fails at the call site rather than later on a null client.
        throw new IllegalStateException("newDebugServer not implemented for simulators");
    }

    @Override
    public HttpClient newCyderClient(String serialNumber, int port) throws Exception {
        throw new IllegalStateException("newCyderClient not implemented for simulators");
    }

    @Override
    public HttpClient newHttpClient(String serialNumber, int port) throws Exception {
        throw new IllegalStateException("newCyderClient not implemented for simulators");
    }

    @Override
    public InstallationClient newInstallationClient(String serialNumber, ExecutorService handlerExecutorService) throws Exception {
        throw new IllegalStateException("newInstallationClient not implemented for simulators");
    }


    @Override
    public AFCClient newAFCClient(String serialNumber) throws Exception {
        throw new IllegalStateException("newAFCClient not implemented for simulators");
    }

    @Override
    public AFCClient newAFCClient(String serialNumber, String bundleId, String type) throws Exception {
        throw new IllegalStateException("newAFCClient not implemented for simulators");
    }

    @Override
    public HouseArrestClient newHouseArrestClient(String serialNumber) {
        throw new IllegalStateException("newHouseArrestClient not implemented for simulators");
    }

    @Override
    public DTXClient newDTXClient(String serialNumber, String serviceIdentifier, ExecutorService executorService) throws Exception {
        throw new IllegalStateException("newDTXClient not implemented for simulators");
    }

    @Override
    public DTXClient newDTXClient(String serialNumber, String serviceIdentifier, ExecutorService executorService, boolean trusted) throws Exception {
        throw new IllegalStateException("newDTXClient not implemented for simulators");
    }

    @Override
    public SpringBoardServicesClient newSpringBoardServicesClient(String serialNumber) {
        throw new IllegalStateException("newSpringBoardServicesClient not implemented for simulators");
    }

    @Override
    public LockdownService getLockdownService(String serialNumber) throws AppleDeviceProviderException {
        // Neither lockdown accessor is backed here, so the simulator path never produces a
        // LockdownService or a lockdown session.
        throw new IllegalStateException("getLockdownService not implemented for simulators");
    }

    @Override
    public LockdownService getNonTrustedLockdown(String serialNumber) throws AppleDeviceProviderException {
        throw new IllegalStateException("getLockdownService not implemented for simulators");
    }

    @Override
    public MCInstallClient newMCInstallService(String serialNumber, SupervisionSecurityService supervisionSecurityService) throws Exception {
        throw new IllegalStateException("newMCInstallService not implemented for simulators");
    }

    @Override
    public ImageMounterService newImageMounterService(String serialNumber) throws Exception {
        throw new IllegalStateException("newImageMounterService not implemented for simulators");
    }

    @Override
    public AccessibilityInspectorClient newAccessibilityInspectorClient(String serialNumber, AccessibilityInspectorHandler inspectorHandler) throws Exception {
        throw new IllegalStateException("newAccessibilityInspectorClient not implemented for simulators");
    }

    @Override
    public CrashReportMover newCrashReportMover(String serialNumber, ExecutorService customExecutor) throws Exception {
        throw new IllegalStateException("newCrashReportClient not implemented for simulators");
    }

    @Override
    public CrashReportCopyMobile newCrashReportCopyMobile(String serialNumber, ExecutorService customExecutor) throws Exception {
        throw new IllegalStateException("newCrashReportCopyMobile not implemented for simulators");
    }

    @Override
    public NotificationProxyClient newNotificationServiceClient(String serialNumber, NotificationProxyHandler handler) throws Exception {
        throw new IllegalStateException("newNotificationServiceClient not implemented for simulators");
    }

    @Override
    public MobileActivationClient newMobileActivationClient(String serialNumber) throws Exception {
        throw new IllegalStateException("newMobileActivationClient not implemented for simulators");
    }

    @Override
    public SimpleStringClient newSyslogClient(String serialNumber) throws Exception {
        // Only the webinspector socket path is ever asked of the path provider, so log streaming
        // has no channel to use here.
        throw new IllegalStateException("newSyslogClient not implemented for simulators");
    }

    @Override
    public SimulateLocationClient newSimulateLocationClient(String serialNumber) throws Exception {
        throw new IllegalStateException("newSimulateLocationClient not implemented for simulators");
    }

    @Override
    public DiagnosticsRelayClient newDiagnosticsRelayClient(String serialNumber) throws Exception {
        throw new IllegalStateException("newDiagnosticsRelayClient not implemented for simulators");
    }

    @Override
    public TCPSizeHeaderSocketClient newTCPSizeHeaderSocketClient(String serialNumber, int socketNumber) throws Exception {
        throw new IllegalStateException("TCPSizeHeaderSocketClient not implemented for simulators");
    }

    @Override
    public ScreenshotrClient newScreenshotrClient(String serialNumber) {
        throw new IllegalStateException("newScreenshotrClient not implemented for simulators");
    }

    @Override
    public LockdownPairRecord getPairRecord(String serialNumber) {
        throw new IllegalStateException("getPairRecord not implemented for simulators");
    }
}

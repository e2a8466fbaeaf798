/*
 * Declares the per-device entry point of the library: it lists connected devices, manages
 * listeners registered under a caller-chosen token, hands out lockdown services, reads pair
 * records and builds one client per device service. Except for the listing and listener methods,
 * each operation takes the device serial number it acts on. Several factories also take a
 * caller-supplied ExecutorService or handler object that the returned client is built with. Most
 * factories declare throws Exception, so callers handle failures generically, and an
 * implementation may reject services it does not support with an unchecked exception instead.
 */
package com.torlelin.iosinfra.api.provider;

import com.dd.plist.PropertyListFormatException;
import com.torlelin.iosinfra.afc.AFCClient;
import com.torlelin.iosinfra.afc.crashreport.CrashReportCopyMobile;
import com.torlelin.iosinfra.api.AppleDeviceListener;
import com.torlelin.iosinfra.api.security.SupervisionSecurityService;
import com.torlelin.iosinfra.api.service.LockdownPairRecord;
import com.torlelin.iosinfra.api.service.accessibilityinspector.AccessibilityInspectorHandler;
import com.torlelin.iosinfra.api.service.mounter.ImageMounterService;
import com.torlelin.iosinfra.api.service.notificationproxy.NotificationProxyHandler;
import com.torlelin.iosinfra.api.service.webinspector.WebinspectorRPCHandler;
import com.torlelin.iosinfra.api.service.webinspector.WebinspectorRPCService;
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
import com.torlelin.iosinfra.usbmux.PairRecordDataMissing;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public interface AppleDeviceProvider {

    /**
     * Interface fields are implicitly static and final, so this one logger is shared by the
     * default method below and by implementations such as the simulator store, which log through
     * it.
     */
    static final Logger log = LoggerFactory.getLogger(AppleDeviceProvider.class);

    /**
     * Convenience overload that passes false to the checked variant and turns any exception into a
     * logged warning plus an empty list, so a caller cannot tell a failure apart from having no
     * devices connected.
     */
    default List<String> getAvailableDevices() {
        try {
            return getAvailableDevices(false);
        } catch(Exception e) {
            log.warn("Unexpected exception in getAvailableDevices", e);
            // Collections.emptyList() is immutable, so a caller that wants to add entries must
            // copy the result first.
            return Collections.emptyList();
        }
    }

    /**
     * A list of all devices currently connected.
     *
     * @return a (potentially.) empty list of device serial numbers from devices currently connected.
     */
    List<String> getAvailableDevices(boolean commonName)
            throws AppleDeviceProviderException, InterruptedException;

    /**
     * The token identifies the registration; unregisterDeviceListener takes only the token, so the
     * caller must keep that same object to remove the listener later.
     */
    void registerDeviceListener(AppleDeviceListener listener, Object token);

    void unregisterDeviceListener(Object token);

    DebugServerClient newDebugServer(String serialNumber, DebugServerHandler debugServerHandler, ExecutorService handlerExecutorService) throws Exception;

    HttpClient newCyderClient(String serialNumber, int port) throws Exception;

    HttpClient newHttpClient(String serialNumber, int port) throws Exception;

    InstallationClient newInstallationClient(String serialNumber, ExecutorService handlerExecutorService) throws Exception;

    AFCClient newAFCClient(String serialNumber) throws Exception;

    AFCClient newAFCClient(String serialNumber, String bundleId, String type) throws Exception;

    HouseArrestClient newHouseArrestClient(String serialNumber) throws Exception;

    DTXClient newDTXClient(String serialNumber, String serviceIdentifier, ExecutorService executorService) throws Exception;

    /**
     * Same as the three-argument form plus a trusted flag that the implementation interprets;
     * LockdownService.startService uses a flag of that name to decide whether to start a lockdown
     * session before the service.
     */
    DTXClient newDTXClient(String serialNumber, String serviceIdentifier, ExecutorService executorService, boolean trusted) throws Exception;

    SpringBoardServicesClient newSpringBoardServicesClient(String serialNumber) throws Exception;

    /**
     * Both lockdown accessors return a LockdownService, which only holds a session after
     * startSession or a trusted startService, so a returned instance may not have one yet.
     */
    LockdownService getLockdownService(String serialNumber) throws AppleDeviceProviderException;

    LockdownService getNonTrustedLockdown(String serialNumber) throws AppleDeviceProviderException;

    /**
     * Suppresses the unused-return-value inspection, since callers may discard the returned
     * service object.
     */
    @SuppressWarnings("UnusedReturnValue")
    WebinspectorRPCService newWebinspectorService(String serialNumber, WebinspectorRPCHandler rpcHandler, ExecutorService executorService) throws Exception;

    MCInstallClient newMCInstallService(String serialNumber, SupervisionSecurityService supervisionSecurityService) throws Exception;

    ImageMounterService newImageMounterService(String serialNumber) throws Exception;

    AccessibilityInspectorClient newAccessibilityInspectorClient(String serialNumber, AccessibilityInspectorHandler inspectorHandler) throws Exception;

    CrashReportMover newCrashReportMover(String serialNumber, ExecutorService customExecutor) throws Exception;

    CrashReportCopyMobile newCrashReportCopyMobile(String serialNumber, ExecutorService customExecutor) throws Exception;

    NotificationProxyClient newNotificationServiceClient(String serialNumber, NotificationProxyHandler handler) throws Exception;

    MobileActivationClient newMobileActivationClient(String serialNumber) throws Exception;

    SimpleStringClient newSyslogClient(String serialNumber) throws Exception;

    SimulateLocationClient newSimulateLocationClient(String serialNumber) throws Exception;

    DiagnosticsRelayClient newDiagnosticsRelayClient(String serialNumber) throws Exception;

    TCPSizeHeaderSocketClient newTCPSizeHeaderSocketClient(String serialNumber, int socketNumber) throws Exception;

    ScreenshotrClient newScreenshotrClient(String serialNumber) throws Exception;

    /**
     * Unlike the client factories, this declares each checked failure separately: plist and XML
     * parsing, the concurrent lookup, interruption, I/O, and PairRecordDataMissing.
     */
    LockdownPairRecord getPairRecord(String serialNumber)
            throws SAXException, InterruptedException, ExecutionException, ParseException, PropertyListFormatException, ParserConfigurationException, PairRecordDataMissing, IOException;
}

/*
 * Sends lockdown requests as property list dictionaries and waits up to 10 seconds for each reply.
 * startSession stores the pair record and, when the device asks for it, places an SSL handler at
 * the front of the pipeline. startService then builds a DeviceServiceSpec for a named service from
 * the reply's port and SSL flag plus the stored pair record. A client passes that spec to a
 * service client factory. Calling startSession first is needed for the escrow bag and for a pair
 * record in the new spec.
 */
package com.torlelin.iosinfra.lockdown;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.torlelin.iosinfra.api.service.AppleDeviceServiceException;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.channel.SslHandlerFactory;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;

import io.netty.handler.ssl.SslHandler;

import java.util.concurrent.TimeUnit;

public class LockdownClient extends SimpleBPlistClient {

    /**
     * Bounds each reply wait and the SSL handshake wait.
     */
    private static final int TIMEOUT_SECONDS = 10;
    private static final String DOMAIN = "Domain";
    private static final String KEY = "Key";
    private static final String VALUE = "Value";

    /**
     * Null until startSession succeeds, so a service started before that gets a spec with no pair
     * record.
     */
    private volatile NSDictionary pairRecord;

    public LockdownClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }

    public UsbmuxDevice getDevice() {
        return device;
    }

    public String startSession(NSDictionary pairRecord) throws Exception {
        NSDictionary request = new NSDictionary();
        // Only HostID and SystemBUID are taken from the pair record for the request.
        request.put("HostID", pairRecord.get("HostID"));
        request.put("SystemBUID", pairRecord.get("SystemBUID"));
        NSDictionary reply = request("StartSession", request);
        // Stored only after a successful reply, since request throws before this point when the
        // device returns an Error.
        this.pairRecord = pairRecord;
        // SSL starts only when EnableSessionSSL is a true NSNumber; a missing value or one of
        // another type leaves the session in plain text.
        if (reply.get("EnableSessionSSL") instanceof NSNumber && ((NSNumber) reply.get("EnableSessionSSL")).boolValue()) {
            SslHandler sslHandler = SslHandlerFactory.newSslHandler(channel, pairRecord);
            // Placed first, nearest the socket, so the plist codec's framed bytes are encrypted on
            // the way out and decrypted before decoding on the way in.
            channel.pipeline().addFirst("ssl", sslHandler);
            // Waits for the handshake. A timeout throws TimeoutException, and a failed handshake
            // throws ExecutionException.
            sslHandler.handshakeFuture().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        // The reply must contain SessionID, or this throws NullPointerException.
        return reply.get("SessionID").toString();
    }

    /**
     * A null key or domain is left out of the request. The result is the reply's Value, or null
     * when the reply has none.
     */
    public NSObject getValue(String key, String domain) throws Exception {
        NSDictionary request = new NSDictionary();
        putIfSet(request, KEY, key);
        putIfSet(request, DOMAIN, domain);
        return request("GetValue", request).get(VALUE);
    }

    public void setValue(String key, String domain, Object value) throws Exception {
        NSDictionary request = new NSDictionary();
        putIfSet(request, KEY, key);
        putIfSet(request, DOMAIN, domain);
        // Converts the Java value into the matching property list object before sending.
        request.put(VALUE, NSObject.fromJavaObject(value));
        request("SetValue", request);
    }

    public DeviceServiceSpec startService(String serviceName, boolean escrowBag) throws Exception {
        NSDictionary request = new NSDictionary();
        request.put("Service", serviceName);
        // The escrow bag is sent only when the caller asks for it and the stored pair record has
        // one.
        if (escrowBag && pairRecord != null && pairRecord.get("EscrowBag") != null) {
            request.put("EscrowBag", pairRecord.get("EscrowBag"));
        }
        NSDictionary reply = request("StartService", request);
        boolean ssl = reply.get("EnableServiceSSL") instanceof NSNumber && ((NSNumber) reply.get("EnableServiceSSL")).boolValue();
        // The reply must carry Port as a number. The new spec has no channel, handler or executor
        // yet.
        return new DeviceServiceSpec(device, ssl, ((NSNumber) reply.get("Port")).intValue(), pairRecord);
    }

    public boolean isActive() {
        return channel.isActive();
    }

    private static void putIfSet(NSDictionary request, String key, String value) {
        if (value != null) {
            request.put(key, value);
        }
    }

    private NSDictionary request(String name, NSDictionary request) throws Exception {
        // Added to every request and overwrite any Label or Request key the caller put in.
        request.put("Label", "ios-infra");
        request.put("Request", name);
        // Blocks for the reply up to the timeout, and expects the reply to be a dictionary.
        NSDictionary reply = (NSDictionary) sendPlist(request).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Any Error key turns into an AppleDeviceServiceException naming the request, the device
        // and the error text.
        if (reply.get("Error") != null) {
            throw new AppleDeviceServiceException(name + " failed on " + device + ": " + reply.get("Error"), null);
        }
        return reply;
    }
}

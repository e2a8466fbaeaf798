/*
 * Asks the device over a plist connection to vend an app's documents or its container, then hands
 * the caller an AFC client. Both public methods share vend, which sends one dictionary naming the
 * command and bundle id and waits up to 30 seconds for the reply. Any failure or an Error entry in
 * the reply closes this connection and rethrows. On success it removes the plist codec and handler
 * from this channel's pipeline, then returns an AFCClient built from the same spec.
 */
package com.torlelin.iosinfra.plist.housearrest;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.torlelin.iosinfra.afc.AFCClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HouseArrestClient extends SimpleBPlistClient {

    private static final int VEND_TIMEOUT_SECONDS = 30;

    public HouseArrestClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
    }

    public AFCClient vendDocuments(String bundleId) throws Exception {
        return vend("VendDocuments", bundleId);
    }

    public AFCClient vendContainer(String bundleId) throws Exception {
        return vend("VendContainer", bundleId);
    }

    private AFCClient vend(String command, String bundleId) throws Exception {
        NSDictionary request = new NSDictionary();
        request.put("Command", command);
        request.put("Identifier", bundleId);
        try {
            // A reply that is not a dictionary fails the cast and a timeout throws; both reach the
            // catch, which closes before rethrowing.
            NSDictionary reply = (NSDictionary) sendPlist(request).get(VEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            NSObject error = reply.get("Error");
            if (error != null) {
                throw new IOException(command + " " + bundleId + " failed: " + error);
            }
        } catch (Exception e) {
            // nobody else holds this connection
            close();
            throw e;
        }
        // the rest of the connection is AFC
        channel.pipeline().remove("codec");
        channel.pipeline().remove("handler");
        return new AFCClient(serviceSpec);
    }
}

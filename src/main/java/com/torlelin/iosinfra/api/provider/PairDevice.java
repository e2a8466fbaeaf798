/*
 * Pairs iOS devices with the host over usbmux and manages their stored pairing records. Each
 * public method opens its own usbmux client on a new channel inside try-with-resources, so no
 * connection or state is shared between calls. Pairing first resolves the serial number to a
 * device on one connection, then pairs on a second. Supervised pairing loads a certificate chain
 * by an alias built from the udid. It tries each certificate as the supervisor certificate, signs
 * challenges through the keys service, and returns the first successful result or null.
 */
package com.torlelin.iosinfra.api.provider;

import com.dd.plist.NSDictionary;
import com.torlelin.iosinfra.api.security.SupervisionSecurityException;
import com.torlelin.iosinfra.usbmux.PairingChallengeSigner;
import com.torlelin.iosinfra.usbmux.UsbmuxChannelFactory;
import com.torlelin.iosinfra.usbmux.UsbmuxDevice;
import com.torlelin.iosinfra.usbmux.UsbmuxNettyClient;
import com.torlelin.iosinfra.util.KeysService;

import java.security.cert.Certificate;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PairDevice {
    INSTANCE;

    private final static Logger log = LoggerFactory.getLogger(PairDevice.class);
    /**
     * Suffix that turns a udid into a key store alias; for example "abc" becomes "abc supervisor
     * chain".
     */
    private final static String SUPERVISOR_CHAIN = " supervisor chain";

    /**
     * Saves a pairing record for a device with the given serial number through usbmux.
     *
     * @param deviceSN serial number of the iOS device
     */
    public void saveDevicePairRecord(String deviceSN, NSDictionary pairingRecord)
            throws InterruptedException, ExecutionException {
        try(UsbmuxNettyClient client = new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel())) {
            client.savePairRecord(deviceSN, pairingRecord);
        }
    }

    public NSDictionary pairDevice(String deviceSN) throws Exception {
        // Plain pairing: no pair data, empty pairing options and no challenge signer.
        return pairDevice(deviceSN, null, new NSDictionary(), null);
    }

    public NSDictionary pairDevice(String deviceSN, NSDictionary pairData, NSDictionary pairingOptions
            , PairingChallengeSigner pairingChallengeSigner)throws Exception {
        try(UsbmuxNettyClient client = new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel())) {
            // The device lookup opens and closes its own connection before this client sends the
            // pair request.
            return client.pair(getDeviceForUdid(deviceSN), pairData, pairingOptions, pairingChallengeSigner);
        }
    }

    private UsbmuxDevice getDeviceForUdid(String deviceSN) throws AppleDeviceProviderException,
            InterruptedException, ExecutionException, TimeoutException {
        try(UsbmuxNettyClient client = new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel())) {
            // Serial numbers match case-insensitively; if several devices match, the first one
            // listed wins.
            Optional<UsbmuxDevice> usbmuxDevice = client.list().stream().filter(s ->
                    s.getSerialNumber().equalsIgnoreCase(deviceSN)).findFirst();
            if (usbmuxDevice.isPresent()) {
                return usbmuxDevice.get();
            }
        }
        // Reached only when the listing has no match; the listing client has already been closed
        // here.
        throw new  AppleDeviceProviderException(String.format("Device %s not present", deviceSN), null);
    }

    public NSDictionary supervisedPair(String udid, KeysService keysService) throws SupervisionSecurityException {
        String alias = udid + SUPERVISOR_CHAIN;
        Certificate[] certs = keysService.getCertChain(alias);

        if (certs == null) {
            log.warn("Device supervision cert is not found, will not perform supervised pair");
        } else {
            // try each certificate of the chain until one pairs successfully
            for (Certificate cert : certs) {
                try {
                    NSDictionary pairingOptions = new NSDictionary();
                    pairingOptions.put("SupervisorCertificate", cert.getEncoded());
                    // The signer signs challenge data with the same alias that supplied the chain.
                    // Any exception, including the device rejecting this certificate, is caught
                    // below and the loop moves on to the next certificate.
                    return pairDevice(udid, null, pairingOptions, data ->
                            keysService.cmsSign(data, alias));
                } catch(Exception ex) {
                    log.warn("failed to perform supervise with alias of {}", cert, ex);
                }
            }
        }

        log.warn("Failed to match supervisor cert to host's stored certs for device {}", udid);
        // Null rather than an exception signals that no certificate paired: the chain was missing,
        // was empty, or every attempt failed.
        return null;
    }

    public void deletePairingRecord(String deviceSN) throws ExecutionException, InterruptedException {
        try(UsbmuxNettyClient client = new UsbmuxNettyClient(UsbmuxChannelFactory.INSTANCE.newChannel())) {
            client.deletePairRecord(deviceSN);
        }
    }

}

/*
 * Tests pairing against a StandIn with a TLS device that is paired and a supervised device that is
 * not. Re-pairing the TLS device must give a full record; a record mixing the first HostID with
 * the new certificates must break lockdown, and saving the new record must bring back lockdown,
 * AFC and the crash report mover. The supervised device needs a signing key in the KeysService:
 * without one supervisedPair returns null and plain pairDevice fails with MCChallengeRequired.
 */
package com.torlelin.iosinfra.usbmux;

import com.dd.plist.NSDictionary;
import com.torlelin.iosinfra.StandIn;
import com.torlelin.iosinfra.afc.AFCClient;
import com.torlelin.iosinfra.api.provider.AppleDeviceStore;
import com.torlelin.iosinfra.api.provider.LockdownService;
import com.torlelin.iosinfra.api.provider.PairDevice;
import com.torlelin.iosinfra.string.crashreport.CrashReportMover;
import com.torlelin.iosinfra.util.KeysService;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PairingTest {

    static final String PAIRED_SSL = "SSL-PAIRED";
    static final String SUPERVISED = "SUPERVISED";
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Created before the StandIn starts, because "media" and "crash_reports" name these
        // folders under StandIn.dir(); the AFC listing of "/" expects DCIM.
        Files.createDirectories(StandIn.dir().resolve("ssl-media/DCIM"));
        Files.createDirectories(StandIn.dir().resolve("ssl-crashes"));
        standIn = StandIn.start("[{\"udid\": \"" + PAIRED_SSL + "\", \"paired\": true, \"ssl\": true,"
                + "\"ssl_services\": [\"com.apple.afc\", \"com.apple.crashreportmover\"], \"media\": \"ssl-media\","
                + "\"crash_reports\": \"ssl-crashes\", \"values\": {\"\": {\"ProductVersion\": \"17.1\"}}},"
                + "{\"udid\": \"" + SUPERVISED + "\", \"paired\": false, \"supervised\": true, \"values\": {}}]");
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void rePairingOpensTlsSessionsAndServices() throws Exception {
        // Read before re-pairing, so it still holds the first host's HostID that is reused below.
        NSDictionary first = AppleDeviceStore.INSTANCE.getPairRecord(PAIRED_SSL).asDictionary();
        NSDictionary record = PairDevice.INSTANCE.pairDevice(PAIRED_SSL);
        for (String key : List.of("HostID", "SystemBUID", "HostCertificate", "HostPrivateKey", "RootCertificate",
                "DeviceCertificate", "EscrowBag")) {
            assertNotNull(record.get(key), key);
        }
        // the first host's ID with the new host's certificates: its TLS is checked against the first host's root
        NSDictionary mixed = record.clone();
        mixed.put("HostID", first.get("HostID"));
        PairDevice.INSTANCE.saveDevicePairRecord(PAIRED_SSL, mixed);
        // Opening the session and querying it both happen inside the lambda, so a failure at
        // either step meets the assertion.
        assertThrows(Exception.class, () -> {
            try (LockdownService refused = AppleDeviceStore.INSTANCE.getLockdownService(PAIRED_SSL)) {
                refused.productVersion();
            }
        });
        // The new record, saved unchanged, must make the TLS lockdown session work again.
        PairDevice.INSTANCE.saveDevicePairRecord(PAIRED_SSL, record);
        try (LockdownService lockdown = AppleDeviceStore.INSTANCE.getLockdownService(PAIRED_SSL)) {
            assertEquals("17.1", lockdown.productVersion());
        }
        try (AFCClient afc = AppleDeviceStore.INSTANCE.newAFCClient(PAIRED_SSL)) {
            assertTrue(afc.listDirectoryFiles("/").get(10, TimeUnit.SECONDS).contains("DCIM"));
        }
        try (CrashReportMover mover = AppleDeviceStore.INSTANCE.newCrashReportMover(PAIRED_SSL, null)) {
            // tryToInit must complete within ten seconds over the TLS service.
            mover.tryToInit().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void supervisedPairingSignsTheChallenge() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream gives an empty PKCS12 store, so supervisedPair finds no key
        // and returns null.
        keyStore.load(null, null);
        KeysService keysService = new KeysService(keyStore, "secret".toCharArray());
        assertNull(PairDevice.INSTANCE.supervisedPair(SUPERVISED, keysService));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Supervisor");
        // A self-signed certificate, with the same issuer and subject, valid for 86,400,000 ms,
        // which is one day.
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        // Stored under the UDID plus " supervisor chain" with the same password as the
        // KeysService; after that, supervisedPair must return a record with an EscrowBag.
        keyStore.setKeyEntry(SUPERVISED + " supervisor chain", keyPair.getPrivate(), "secret".toCharArray(),
                new Certificate[]{certificate});

        // Plain pairing does not sign the challenge, so it must fail with MCChallengeRequired in
        // the message.
        Exception unsigned = assertThrows(Exception.class, () -> PairDevice.INSTANCE.pairDevice(SUPERVISED));
        assertTrue(unsigned.getMessage().contains("MCChallengeRequired"));
        assertNotNull(PairDevice.INSTANCE.supervisedPair(SUPERVISED, keysService).get("EscrowBag"));
    }
}

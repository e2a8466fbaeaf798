/*
 * Builds a new pairing record dictionary from a device's PEM public key and a system BUID. It
 * creates two 2048-bit RSA key pairs, one for a root and one for the host, parses the device key,
 * and issues three certificates, all signed by the root private key: the root itself, marked as a
 * CA, plus host and device certificates marked as not CA. Each certificate and private key is
 * stored PEM-encoded as ASCII bytes, next to a random upper-case UUID as host id.
 */
package com.torlelin.iosinfra.usbmux;

import com.dd.plist.NSDictionary;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class PairRecordFactory {

    /**
     * Issuer of every certificate and also subject of the root certificate, so the root is
     * self-signed.
     */
    private static final X500Name ROOT = new X500Name("CN=Root Certification Authority");
    /**
     * 3650 days, about ten years, counted forward from the moment of issue.
     */
    private static final Duration VALIDITY = Duration.ofDays(3650);

    private PairRecordFactory() {
    }

    static NSDictionary newPairRecord(byte[] devicePublicKeyPem, String systemBuid) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair root = generator.generateKeyPair();
        KeyPair host = generator.generateKeyPair();
        PublicKey deviceKey;
        // The PEM must hold a SubjectPublicKeyInfo; any other PEM object type fails the cast.
        try (PEMParser parser = new PEMParser(new StringReader(new String(devicePublicKeyPem, StandardCharsets.US_ASCII)))) {
            deviceKey = new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) parser.readObject());
        }
        NSDictionary record = new NSDictionary();
        record.put("HostID", UUID.randomUUID().toString().toUpperCase());
        record.put("SystemBUID", systemBuid);
        record.put("RootCertificate", pem(certificate(ROOT, root.getPublic(), root.getPrivate(), true)));
        record.put("RootPrivateKey", pem(root.getPrivate()));
        record.put("HostCertificate", pem(certificate(new X500Name("CN=Host"), host.getPublic(), root.getPrivate(), false)));
        record.put("HostPrivateKey", pem(host.getPrivate()));
        record.put("DeviceCertificate", pem(certificate(new X500Name("CN=Device"), deviceKey, root.getPrivate(), false)));
        return record;
    }

    private static Object certificate(X500Name subject, PublicKey subjectKey, PrivateKey rootKey, boolean ca) throws Exception {
        Instant now = Instant.now();
        // The serial is a random non-negative number below 2^64; validity starts one day back, so
        // a clock running slightly behind does not see the certificate as not yet valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ROOT, new BigInteger(64, new SecureRandom()),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(VALIDITY)), subject, subjectKey);
        // Basic constraints are marked critical; only the root call passes ca as true.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey)));
    }

    /**
     * Serializes a certificate or key with the PEM writer; closing the writer flushes it before
     * the string is read.
     */
    private static byte[] pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}

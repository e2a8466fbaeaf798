/*
 * Builds a client-side Netty SslHandler whose identity comes from a pair record. The
 * HostCertificate bytes become the certificate, and the PEM text in HostPrivateKey becomes the
 * matching private key. The trust manager accepts whatever certificate the device presents, so the
 * pair record decides only what this side sends.
 */
package com.torlelin.iosinfra.channel;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import io.netty.channel.Channel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public final class SslHandlerFactory {

    private SslHandlerFactory() {
    }

    public static SslHandler newSslHandler(Channel channel, NSDictionary pairRecord) throws Exception {
        // Both keys must hold NSData. A missing key fails with NullPointerException, and another
        // type fails with ClassCastException.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(((NSData) pairRecord.get("HostCertificate")).bytes()));
        return SslContextBuilder.forClient()
                .keyManager(privateKey(((NSData) pairRecord.get("HostPrivateKey")).bytes()), certificate)
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build().newHandler(channel.alloc());
    }

    private static PrivateKey privateKey(byte[] pem) throws Exception {
        // PEM is ASCII text, so the raw key bytes are decoded as US-ASCII before parsing.
        try (PEMParser parser = new PEMParser(new StringReader(new String(pem, StandardCharsets.US_ASCII)))) {
            Object key = parser.readObject();
            // Accepts either a key-pair block, from which only the private half is used, or a bare
            // PKCS#8 private key; any other object fails the cast.
            PrivateKeyInfo info = key instanceof PEMKeyPair ? ((PEMKeyPair) key).getPrivateKeyInfo() : (PrivateKeyInfo) key;
            return new JcaPEMKeyConverter().getPrivateKey(info);
        }
    }
}

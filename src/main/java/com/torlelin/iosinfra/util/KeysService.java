/*
 * Wraps a key store and its key password to read certificate chains and produce CMS signatures.
 * cmsSign looks up the chain and private key under one alias, signs with SHA256withRSA naming the
 * chain's first certificate as signer, adds the whole chain, and returns the DER of a SignedData
 * that includes the data itself.
 */
package com.torlelin.iosinfra.util;

import com.torlelin.iosinfra.api.security.SupervisionSecurityException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class KeysService {

    private final KeyStore keyStore;
    /**
     * Used for every private key lookup, so the same password applies to every alias.
     */
    private final char[] password;

    public KeysService(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    /**
     * The alias's certificate chain, or null when the key store has none for it.
     */
    public Certificate[] getCertChain(String alias) throws SupervisionSecurityException {
        try {
            return keyStore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new SupervisionSecurityException("Cannot read the certificate chain of " + alias, e);
        }
    }

    /**
     * CMS SignedData (DER) holding data, signed with the alias's key and carrying its chain.
     */
    public byte[] cmsSign(byte[] data, String alias) throws Exception {
        Certificate[] chain = getCertChain(alias);
        // If the alias has no chain, getCertChain returns null and chain[0] throws
        // NullPointerException; an entry that is not a private key fails the cast.
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), (X509Certificate) chain[0]));
        generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        // Passing true encapsulates the data, so the result carries the content rather than a
        // detached signature.
        return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
    }
}

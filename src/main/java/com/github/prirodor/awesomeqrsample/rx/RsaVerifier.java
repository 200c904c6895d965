/*
 * Wraps the platform's RSA signature checks: parsePublicKey turns X.509 SubjectPublicKeyInfo bytes
 * into a key, and verifySignature checks a SHA256withRSA signature over the payload. Any failure
 * during verification, such as an unusable key or a malformed signature, prints the stack trace
 * and yields false. Parsing errors, by contrast, are thrown to the caller.
 */
package com.github.prirodor.awesomeqrsample.rx;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class RsaVerifier {
    public static boolean verifySignature(byte[] payload, byte[] signature, PublicKey publicKey) {
        try {
            Signature publicSignature = Signature.getInstance("SHA256withRSA");
            publicSignature.initVerify(publicKey);
            publicSignature.update(payload);
            return publicSignature.verify(signature);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return false;
    }

    public static PublicKey parsePublicKey(byte[] publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(publicKeySpec);
    }
}

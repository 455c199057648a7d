/*
 * Keeps Ed25519 keys as base64 text and signs or checks data with them through the JDK. The encode
 * methods turn a key's standard encoding into base64, and the decode methods parse that text back
 * through a KeyFactory. sign and verify each create their own Signature object, so calls share no
 * state. The fingerprint is the SHA-256 helper applied to the public key's X.509 encoding.
 */
package io.lorlato.repository;

import io.lorlato.analysis.java.SourceText;

import java.security.*;
import java.security.spec.*;
import java.util.Base64;

/** Ed25519 through the JDK. Key text: base64 PKCS#8 (private), base64 X.509 (public); decoding trims. */
public final class Signatures {
    public static KeyPair generate() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    public static String encodePrivate(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static String encodePublic(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PrivateKey decodePrivate(String text) throws GeneralSecurityException {
        // Trimming lets key text with a trailing newline decode. Text that is not valid base64
        // fails in the decoder with an IllegalArgumentException, not a GeneralSecurityException.
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text.trim())));
    }

    public static PublicKey decodePublic(String text) throws GeneralSecurityException {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text.trim())));
    }

    public static String fingerprint(PublicKey key) {
        return SourceText.sha256(key.getEncoded());
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    public static boolean verify(PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature s = Signature.getInstance("Ed25519");
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }
}

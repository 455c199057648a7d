/*
 * Holds the trust file as one JSON document of trusted keys and revoked digests. load reads that
 * document, or starts an empty one, into a Data record. The static trust and revoke methods each
 * reload the file, change its lists and write the whole document back, so an instance loaded
 * earlier does not see their changes. Lookups on an instance go through key, which gives the
 * decoded public key for an id holding a role, and revoked, which gives the reason recorded for a
 * digest.
 */
package io.lorlato.repository;

import java.io.IOException;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;

/** The trust file: {keys:[{keyId, publicKey, owner, roles}], revoked:[{digest, reason, at}]}. */
public final class TrustStore {
    record Key(String keyId, String publicKey, String owner, List<String> roles) {}

    record Revoked(String digest, String reason, String at) {}

    record Data(List<Key> keys, List<Revoked> revoked) {}

    private final Data data;

    private TrustStore(Data data) {
        this.data = data;
    }

    /** A missing file is an empty store. */
    public static TrustStore load(Path file) throws IOException {
        // The empty store gets mutable lists because trust and revoke call removeIf and add on
        // whatever load returns.
        return new TrustStore(Files.exists(file) ? PackageDigests.JSON.readValue(file.toFile(), Data.class)
                : new Data(new ArrayList<>(), new ArrayList<>()));
    }

    /** A key text that is no Ed25519 public key is an IllegalArgumentException (a usage error). */
    public static void trust(Path file, String keyId, String publicKeyText, String owner, List<String> roles) throws IOException {
        try {
            // Sending the text through decode and then encode both rejects text that is not a key
            // and stores a normalised base64 form without surrounding whitespace.
            publicKeyText = Signatures.encodePublic(Signatures.decodePublic(publicKeyText));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an Ed25519 public key: " + e.getMessage());
        }
        Data d = load(file).data;
        // Removing every entry with this id before adding makes trust a replacement, so after the
        // call the id appears exactly once.
        d.keys().removeIf(k -> k.keyId().equals(keyId));
        d.keys().add(new Key(keyId, publicKeyText, owner, roles));
        PackageDigests.write(file, d);
    }

    public static void revoke(Path file, String digest, String reason) throws IOException {
        Data d = load(file).data;
        d.revoked().add(new Revoked(digest, reason, Instant.now().toString()));
        PackageDigests.write(file, d);
    }

    /** Null when the id is unknown or lacks the role. */
    public PublicKey key(String keyId, String role) {
        try {
            // The first key with both the id and the role wins. Because the catch sits outside the
            // loop, a stored key that fails to decode returns null at once, and later entries are
            // not tried.
            for (Key k : data.keys()) if (k.keyId().equals(keyId) && k.roles().contains(role)) return Signatures.decodePublic(k.publicKey());
        } catch (GeneralSecurityException e) {
            return null;
        }
        return null;
    }

    public String revoked(String digest) {
        // Concatenating with "" turns a null reason into the text "null", so any revoked digest
        // yields a non-null result.
        return data.revoked().stream().filter(r -> r.digest().equals(digest)).map(r -> "" + r.reason()).findFirst().orElse(null);
    }
}

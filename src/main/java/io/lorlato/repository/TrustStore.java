package io.lorlato.repository;

import java.io.IOException;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;

/** The trust file: {keys:[{keyId, publicKey, owner, roles, fingerprint}], revoked:[{digest, reason, at}]}. */
public final class TrustStore {
    record Key(String keyId, String publicKey, String owner, List<String> roles, String fingerprint) {}

    record Revoked(String digest, String reason, String at) {}

    record Data(List<Key> keys, List<Revoked> revoked) {
        Data {
            keys = keys == null ? new ArrayList<>() : new ArrayList<>(keys);
            revoked = revoked == null ? new ArrayList<>() : new ArrayList<>(revoked);
        }
    }

    private final Data data;

    private TrustStore(Data data) {
        this.data = data;
    }

    /** A missing file is an empty store. */
    public static TrustStore load(Path file) throws IOException {
        return new TrustStore(Files.exists(file) ? PackageDigests.JSON.readValue(file.toFile(), Data.class) : new Data(null, null));
    }

    /** Replaces a key with the same id; bad input is an IllegalArgumentException (a usage error). */
    public static void trust(Path file, String keyId, String publicKeyText, String owner, List<String> roles) throws IOException {
        if (keyId == null || !keyId.matches("[A-Za-z0-9._-]{1,64}")) throw new IllegalArgumentException("invalid key id: " + keyId);
        if (roles.isEmpty() || !List.of("PUBLISHER", "SECURITY_APPROVER").containsAll(roles))
            throw new IllegalArgumentException("roles must be PUBLISHER and/or SECURITY_APPROVER: " + roles);
        PublicKey key;
        try {
            key = Signatures.decodePublic(publicKeyText);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an Ed25519 public key (base64 X.509): " + e.getMessage());
        }
        Data d = load(file).data;
        d.keys().removeIf(k -> k.keyId().equals(keyId));
        d.keys().add(new Key(keyId, Signatures.encodePublic(key), owner, List.copyOf(roles), Signatures.fingerprint(key)));
        PackageDigests.write(file, d);
    }

    public static void revoke(Path file, String digest, String reason) throws IOException {
        Data d = load(file).data;
        d.revoked().removeIf(r -> r.digest().equalsIgnoreCase(digest));
        d.revoked().add(new Revoked(digest, reason, Instant.now().toString()));
        PackageDigests.write(file, d);
    }

    /** Null when the id is unknown, lacks the role or its key text is unreadable. */
    public PublicKey key(String keyId, String role) {
        for (Key k : data.keys()) {
            if (k.keyId().equals(keyId) && k.roles() != null && k.roles().contains(role)) {
                try {
                    return Signatures.decodePublic(k.publicKey());
                } catch (GeneralSecurityException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The reason ("" when none was given); null when the digest is not revoked. */
    public String revoked(String digest) {
        return data.revoked().stream().filter(r -> r.digest().equalsIgnoreCase(digest))
                .map(r -> Objects.toString(r.reason(), "")).findFirst().orElse(null);
    }
}

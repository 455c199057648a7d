package io.lorlato.analysis.java;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** A source file's text as reviewed: project-relative path ('/'), where it came from, its SHA-256. */
public record SourceText(String path, String text, Origin origin, String sha256, String revision) {

    public enum Origin { DISK, BUFFER, SVN }

    /** Decodes strictly: bytes that are not valid in the encoding are an IOException, not garbage. */
    public static SourceText decode(String path, byte[] bytes, Charset encoding, Origin origin, String revision)
            throws IOException {
        try {
            String text = encoding.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            return new SourceText(path, text, origin, sha256(bytes), revision);
        } catch (CharacterCodingException e) {
            throw new IOException(path + " is not valid " + encoding.name(), e);
        }
    }

    /** The digest of a text as UTF-8, whatever the platform's charset. */
    public static String sha256(String text) {
        return sha256(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String sha256(byte[] bytes) {
        try {
            return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

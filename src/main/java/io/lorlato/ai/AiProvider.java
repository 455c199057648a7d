package io.lorlato.ai;

/** A chat model: a system and a user message in, the assistant's text out. */
public interface AiProvider {
    String model();

    String complete(String system, String user, io.lorlato.api.CancelToken token) throws AiException;
}

/*
 * A model that answers a system and a user prompt with text.
 */
package io.lorlato.ai;

public interface AiProvider {
    String model();

    String complete(String system, String user, io.lorlato.api.CancelToken token) throws AiException;
}

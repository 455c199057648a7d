/*
 * Ordered INFO < WARNING < ERROR; isAtLeast compares by this declaration order.
 */
package io.lorlato.api;

public enum Severity {
    INFO, WARNING, ERROR;

    public boolean isAtLeast(Severity threshold) {
        return compareTo(threshold) >= 0;
    }
}

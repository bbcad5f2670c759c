/*
 * Enumerates four authentication choices: none, basic, bearer and custom.
 */
package com.lanvovel.output.opentelemetry;

public enum AuthScheme {
    NONE,
    BASIC,
    BEARER,
    CUSTOM
}

/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.lanvovel.nf2sl.service.exception;

public class NfiException extends RuntimeException {

    public NfiException(String message) {
        super(message);
    }
}

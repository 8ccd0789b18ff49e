/*
 * A checked IOException subtype that carries no message or cause.
 */
package com.torsazo.log.strategy;

import java.io.IOException;

public class UploadException extends IOException {

    public UploadException() {
        super();
    }
}

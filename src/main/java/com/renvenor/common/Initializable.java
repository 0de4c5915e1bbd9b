/*
 * Declares a setup step that reports success as a boolean instead of throwing.
 */
package com.renvenor.common;

/**
 * Something that is set up by init(), which tells whether that succeeded.
 */
public interface Initializable {

    boolean init();
}

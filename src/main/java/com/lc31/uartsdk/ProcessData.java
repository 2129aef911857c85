/*
 * Declares a callback that receives a byte array together with a separate int size.
 */
package com.lc31.uartsdk;

public interface ProcessData {
    void process(byte[] data, int size);
}

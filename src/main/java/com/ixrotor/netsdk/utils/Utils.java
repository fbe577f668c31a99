/*
 * Copies an input stream to an output stream in 1024-byte chunks, closing neither stream.
 */
package com.ixrotor.netsdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static void writeTo(InputStream instream, OutputStream outstream) throws IOException {
        byte buf[] = new byte[1024];
        int n;
        while ((n = instream.read(buf, 0, 1024)) != -1) {
            // Only the n bytes just read are written, so a short last read adds no stale bytes.
            outstream.write(buf, 0, n);
        }
    }
}

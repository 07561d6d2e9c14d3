package com.calvatro.util.io;

public class IOUtils {

    /**
     * Closes each non-null resource in turn; a failure to close is ignored.
     */
    public static void close(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}

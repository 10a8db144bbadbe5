// Stand-in for the JSON library's IO helper that the patch tool imports (not the library itself):
// closing is handed on to commons-io.
package com.alibaba.fastjson.util;

import java.io.Closeable;

public class IOUtils {

    public static void close(Closeable closeable) {
        org.apache.commons.io.IOUtils.closeQuietly(closeable);
    }
}

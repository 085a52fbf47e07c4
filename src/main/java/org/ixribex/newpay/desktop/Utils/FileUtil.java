/*
 * Reads a whole file into a String.
 */
package org.ixribex.newpay.desktop.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    /**
     * The whole file as a UTF-8 String.
     */
    public static String readFile(String path) throws IOException {
        // All bytes are held in memory at once. Malformed UTF-8 sequences become replacement
        // characters rather than errors.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}

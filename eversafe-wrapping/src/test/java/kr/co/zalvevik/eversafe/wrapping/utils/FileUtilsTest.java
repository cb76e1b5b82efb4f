/*
 * Checks that FileUtils.dirCopy creates a destination folder that does not exist yet and copies
 * each file of the source into it, here with null as the third argument.
 */
package kr.co.zalvevik.eversafe.wrapping.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileUtilsTest {

    @TempDir
    File tmp;

    @Test
    void dirCopyMakesAMissingDestinationAndCopiesEachFileIntoIt() throws Exception {
        File src = new File(tmp, "src");
        src.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), new byte[1]);
        Files.write(new File(src, "b.txt").toPath(), new byte[1]);
        File dst = new File(tmp, "dst");

        // With null as the third argument, both source files are still copied.
        FileUtils.dirCopy(src, dst, null);

        String[] names = dst.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, names);
    }
}

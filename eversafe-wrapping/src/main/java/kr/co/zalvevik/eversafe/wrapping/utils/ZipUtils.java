package kr.co.zalvevik.eversafe.wrapping.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Extracts every entry under dst, creating dst and each entry's parent directories as needed.
     * Returns the written files in archive order, and existing files are overwritten. Folder
     * entries are made as folders and not returned.
     */
    public static List<File> unZipFile(File src, String dst) throws IOException {
        List<File> ret = new ArrayList<>();
        File dir = new File(dst);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileInputStream fis = new FileInputStream(src); ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                File newFile = new File(dst + File.separator + fileName);
                // reject entries that would be written outside the target directory
                if (!newFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("zip entry outside target dir : " + fileName);
                }
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    ret.add(newFile);
                    new File(newFile.getParent()).mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        IOUtils.copy(zis, fos);
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
        }
        return ret;
    }
}

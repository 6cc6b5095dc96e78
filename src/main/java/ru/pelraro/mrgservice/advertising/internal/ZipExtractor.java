/*
 * Writes each entry of a zip archive under a target directory, creating folders as needed, and
 * reports success as a boolean.
 */
package ru.pelraro.mrgservice.advertising.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Unpacks a playable archive next to itself; the archive stays, since the loader checks for it.
 */
public class ZipExtractor {

    public static boolean unpackZip(String dir, File zip) {
        File root = new File(dir);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against dir, so an entry "a/b.png" lands at
                // dir/a/b.png.
                File out = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created here too, because an archive need not list a directory entry
                // before its files.
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    MRGSStreamUtils.copy(in, os);
                }
            }
            return true;
        } catch (IOException e) {
            MRGSLog.error("ZipExtractor can not unpack " + zip.getAbsolutePath(), e);
            return false;
        }
    }
}

// Stand-in for the SDK core's helpers: clock and MD5.
package ru.pelraro.mrgservice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MRGS {

    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Lower-case hex MD5 of the file, or "" when it can't be read.
     */
    public static String md5File(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            MRGSLog.error("MRGS.md5File " + path, e);
            return "";
        }
    }

    public static boolean isMd5Hash(String hash) {
        return hash != null && hash.matches("[0-9a-fA-F]{32}");
    }
}

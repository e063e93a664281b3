package sdk.apk;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Reads what the channel packer wrote into the APK: entries under META-INF and the ZIP archive comment.
public final class ApkReader {

    public static String readChannel(File apk) {
        return readEntry(apk, "META-INF/kschannel");
    }

    // The trimmed text of the entry, or null where the APK has none or can't be read.
    public static String readEntry(File apk, String name) {
        // A missing or unreadable file raises IOException and gives null.
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                return null;
            }
            // The array is sized from the entry's declared size, and readFully fills it exactly.
            byte[] bytes = new byte[(int) entry.getSize()];
            new DataInputStream(zip.getInputStream(entry)).readFully(bytes);
            // Trimmed so spaces and newlines are dropped: " ks5\n" becomes "ks5".
            return new String(bytes, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    // The archive comment, or null where the APK has none or can't be read.
    public static String readComment(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            // getComment gives null when the archive has no comment.
            return zip.getComment();
        } catch (IOException e) {
            return null;
        }
    }
}

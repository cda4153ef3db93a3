/*
 * Measures a file, or a whole directory tree summed recursively, and formats the byte count as a
 * two-decimal string in bytes, KB, MB or GB. Any exception while measuring is printed, and the
 * size is then reported as zero.
 */
package app.soundmeter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileSizeUtils {
    /**
     * 转换文件大小
     */
    private static String formatSize(long fileSize, int unit) {
        // A unit outside 1 to 4 matches no case and returns this default; decimal separators
        // follow the default locale.
        String fileSizeStr = "0.00";
        DecimalFormat df = new DecimalFormat("0.00");
        switch (unit) {
            case 4:
                fileSizeStr = df.format((double) fileSize / 1073741824);//GB
                break;
            case 3:
                // Divisors are powers of 1024: 1,572,864 bytes with unit 3 gives 1.5, printed as
                // 1.50.
                fileSizeStr = df.format((double) fileSize / 1048576);//MB
                break;
            case 2:
                fileSizeStr = df.format((double) fileSize / 1024);//KB
                break;
            case 1:
                fileSizeStr = df.format((double) fileSize);//B
                break;
        }
        return fileSizeStr;
    }

    public static String getFormattedFileSize(String filePath, int unit) {
        File file = new File(filePath);
        long fileSize = 0;
        try {
            // A missing path is not a directory, so it reaches getFileLength, which returns 0 for
            // it.
            if (file.isDirectory())
                fileSize = getDirectorySize(file);
            else
                fileSize = getFileLength(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatSize(fileSize, unit);
    }

    /**
     * 获取指定文件的大小
     */
    private static long getFileLength(File f) throws IOException {
        long l = 0;
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                l = f.length();
            }
        }
        return l;
    }

    /**
     * 获取指定文件夹的大小
     */
    private static long getDirectorySize(File f) throws IOException {
        long size = 0;
        File[] flist = f.listFiles();
        // listFiles gives null for an unreadable folder, which then adds nothing to the total.
        if (flist == null) return size;
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getFileLength(flist[i]);
            }
        }
        return size;
    }
}

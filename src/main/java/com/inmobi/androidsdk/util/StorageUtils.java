package com.inmobi.androidsdk.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Utility class to fetch different storage sizes 
 */
final class StorageUtils {

    /**
     * Fetch the size of the internal storage in bytes
     * @return Size of the internal storage in bytes
     */
    static synchronized long getInternalStorageTotal() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Total bytes are the block size times the block count, e.g. 4096-byte blocks times
        // 1,000,000 blocks gives 4,096,000,000 bytes; both are held as long before multiplying.
        return blockSize * totalBlocks;
    }
    
    /**
     * Converts a byte size into a more human-readable String
     * @param byteSize The size to be formatted
     * @return A human-readable string, e.g. 15 GB
     */
    static synchronized String formatByteSize(long byteSize) {
        String sizeString = " B";
        // Each step divides by 1024 with integer division and drops the remainder, so 1536 bytes
        // gives "1 KB" and 5,000,000,000 bytes gives "4 GB".
        if (byteSize >= 1024) {
            sizeString = " KB";
            byteSize /= 1024;
        }
        if (byteSize >= 1024) {
            sizeString = " MB";
            byteSize /= 1024;
        }
        // GB is the largest unit, so larger sizes stay in GB, and negative input such as -1 is
        // returned as "-1 B".
        if (byteSize >= 1024) {
            sizeString = " GB";
            byteSize /= 1024;
        }
        sizeString = byteSize + sizeString;
        return sizeString;
    }

    /**
     * Fetch the external storage capacity
     * @return Size of the external storage in bytes; -1 if the external
     *         storage is not mounted
     */
    static synchronized long getExternalStorageTotal() {
        // -1 stays as the result whenever the storage state is anything other than mounted.
        long result = -1;
        if (isExternalStorageMounted()) {
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            StatFs stat = new StatFs(sdcardPath);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            result = totalBlocks * blockSize;
        }
        return result;
    }

    /**
     * Checks if external storage is available for read and write
     * 
     * @return true if external storage mounted
     */
    private static synchronized boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
}

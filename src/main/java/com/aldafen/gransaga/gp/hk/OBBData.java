package com.aldafen.gransaga.gp.hk;

/**
 * The one main entry's version "147" equals BuildConfig.VERSION_CODE; keep them in step when
 * either changes.
 */
public class OBBData {

    public static final String AppType = "";

    /**
     * Defines the OBB type.
     */
    public static class XAPKFile {
        /**
         * True is a main obb, false a patch file
         */
        public final boolean mIsMain;
        /**
         * Version of the OBB
         */
        public final String mFileVersion;
        /**
         * Size of the obb file in bytes
         */
        public final long mFileSize;

        /**
         * Create an obb data definition. 
         */
        XAPKFile(boolean isMain, String fileVersion, long fileSize) {
            // Fields are final and set only here, so each entry never changes after construction.
            this.mIsMain = isMain;
            this.mFileVersion = fileVersion;
            this.mFileSize = fileSize;
        }
    }

    /**
     * The expansion files expected by the app.
     */
    public static final XAPKFile[] xAPKS = {
        new XAPKFile(
            true, // true signifies a main file
            "147", // the version of the file
            182724825L // the length of the file in bytes
        )
    };
}

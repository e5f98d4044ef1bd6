/*
 * Declares static native methods whose bodies are in native code reached through JNI; apart from
 * clearTiles, each returns a String. The only caller shown is Wartung, which passes getPassword a
 * license file path.
 */
package com.meltanix.dupdate2;

public class NDK {
    public static native String init(String language, String dataDir);
    public static native String SignOnSync();
    public static native String encrypt(String s, String salt, String shasum);
    public static native String getData(boolean mze, boolean secure, String token, String userPass);
    public static native String getDataHashes(boolean mze, boolean secure, String token, String userPass);
    public static native String setDataDiff(boolean mze, boolean secure, String token, String userPass, String data);
    public static native String syncDone();
    public static native String generateID();
    public static native String deleteDB();
    public static native String createBackup();
    public static native String getRestorePath();
    public static native String createRestore(String path, String imageDir);
    public static native String getStats(boolean full);
    public static native String getPassword(String license_file);

    public static native void clearTiles(String path);
}

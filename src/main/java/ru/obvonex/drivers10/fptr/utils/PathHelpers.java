/*
 * Builds absolute paths inside the app's external files folder "drivers10" for the config file,
 * logs, tables and updater cache, creating each folder on demand; the native library path comes
 * from the application info instead.
 */
package ru.obvonex.drivers10.fptr.utils;

import android.content.Context;

import java.io.File;

public class PathHelpers {

    public static String nativeLibraryPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    public static String homeDirectory(Context context) {
        File externalDir = context.getExternalFilesDir("drivers10");
        externalDir.mkdirs();
        // The returned path ends with a separator, so callers can append file names directly.
        return externalDir.getAbsolutePath() + File.separator;
    }

    public static String configFile(Context context) {
        return homeDirectory(context) + "/fptr10_log.properties";
    }

    public static String logsDirectory(Context context) {
        // Each subfolder method goes through homeDirectory, so the home folder is created as well,
        // and its result also ends with a separator.
        File logsDir = new File(homeDirectory(context), "logs");
        logsDir.mkdirs();
        return logsDir.getAbsolutePath() + File.separator;
    }

    public static String tablesDirectory(Context context) {
        File tablesDir = new File(homeDirectory(context), "tables");
        tablesDir.mkdirs();
        return tablesDir.getAbsolutePath() + File.separator;
    }

    public static String updaterCacheDirectory(Context context) {
        File tablesDir = new File(homeDirectory(context), "updater_cache");
        tablesDir.mkdirs();
        return tablesDir.getAbsolutePath() + File.separator;
    }
}

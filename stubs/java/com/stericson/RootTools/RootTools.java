/*
 * Stand-in for the RootTools library (com.stericson.RootTools), which no registry here serves.
 * Only the members TulipMSG calls: it looks for a root shell (su) on the PATH for real and runs the added
 * commands through it. It is not the library's code.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;

public class RootTools {

    public static boolean debugMode = false;

    public static boolean isRootAvailable() {
        return findSu() != null;
    }

    public static Shell getShell(boolean root) throws IOException {
        String su = findSu();
        if (root && su == null) throw new IOException("su not found");
        return new Shell(root ? su : "sh", debugMode);
    }

    private static String findSu() {
        String path = System.getenv("PATH");
        if (path == null) path = "/system/bin:/system/xbin:/sbin:/bin:/usr/bin";
        for (String dir : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (su.isFile() && su.canExecute()) return su.getAbsolutePath();
        }
        return null;
    }
}

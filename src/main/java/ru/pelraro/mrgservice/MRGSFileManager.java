/*
 * Builds paths under the app's private data directory and offers file helpers: existence checks,
 * directory creation, whole-file read and write, filtered listing, recursive delete and recursive
 * copy. Paths are plain strings, and existFile and createDirs prefix them with a separator. Most
 * failures are reported through return values (false, null or an empty list) together with
 * logging.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MRGSFileManager {

    private static final String _documents = "Documents";

    public static boolean availableSDCard() {
        String state = Environment.getExternalStorageState();
        // getExternalStorageState returns the mounted constant only when external storage is
        // readable and writable; read-only media gives false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     * Returns dataDir + "/Documents/" when that directory exists or can be made, falls back to
     * dataDir + "/" otherwise, and returns "" when there is no context or ApplicationInfo.
     */
    public static String getWritableAppPath(Context context) {
        if (context == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }
        ApplicationInfo appinfo = context.getApplicationInfo();
        if( appinfo == null )
            return "";
        String appPath = appinfo.dataDir+File.separator;
        String result = appPath+_documents+File.separator;
        if(createDirs(result)) {
            return result;
        } else {
            return appPath;
        }
    }
    
    public static String getPastboardPath() {
        // Relies on the stored app context; without one the path becomes the relative
        // "mrgservice/", which existFile and createDirs then resolve from the filesystem root.
        String boardPath = getWritableAppPath()+"mrgservice/";
        if( existFile(boardPath) == false )
            createDirs(boardPath);
        return boardPath;
    }

    public static boolean existFile(String path) {
        // The leading separator makes a relative path such as "a/b" resolve as "/a/b"; an absolute
        // path just gets a doubled slash, which File collapses.
        return (new File(File.separator+path)).exists();
    }
    
    public static boolean createDirs(String path) {
        File f = new File(File.separator+path);
        if (f.exists()) return true;
        return f.mkdirs();
    }
    
    /**
     * Overwrites any existing file. The stream is opened before try-with-resources so an open
     * failure can return false with its own log; the resource block then closes the stream after
     * the write.
     */
    public static boolean writeFile(byte []buffer, String path) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            MRGSLog.error(MRGSLog.LOG_TAG, e);
            return false;
        }
        try (FileOutputStream out = fos) {
            out.write(buffer);
            return true;
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reads the whole file into one array sized from its length; returns null when the file is
     * missing or reading fails.
     */
    public static byte[] readFile(String path) {
        if( existFile(path) == false ) return null;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] b = new byte[(int)f.length()];
            f.read(b);
            return b;
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return null;
        }
    }
    
    public static MRGSList getListFilesOfDirectory(String path, final String name, final String ext) {
        File f = new File(path);
        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Both filters are optional. For example, name "log" with ext "txt" accepts
                // "log_1.txt" but not "log_1.txt.bak" or "app.txt".
                return (name == null || filename.startsWith(name)) && 
                        (ext == null || filename.endsWith("."+ext)); 
            }
        });
        MRGSList paths = new MRGSList();
        // listFiles gives null when the path is not a readable directory, and that becomes an
        // empty list.
        if (files == null) return paths;
        for( File file : files ) {
            paths.add(file.getPath());
        }
        return paths;
    }
    
    public static MRGSList getListFilesOfDirectory(String path) {
        return getListFilesOfDirectory(path, null, null);
    }

    public static boolean removeContentOfDirectory(String path) {
        return removeContentOfDirectory(new File(path));
    }

    /**
     * Deletes recursively, including dir itself, so after success the directory no longer exists.
     * The first plain file that cannot be deleted stops the walk with false.
     */
    public static boolean removeContentOfDirectory(File dir) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    removeContentOfDirectory(file);
                } else {
                    boolean status = file.delete();
                    if (!status) {
                        MRGSLog.error(String.format("Fail to delete file '%s'", file.getAbsolutePath()));
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * A target directory is made with mkdir, so its parent must already exist. The copy stops at
     * the first failing entry, and files are streamed in 1 KB chunks, overwriting any existing
     * target.
     */
    public static boolean copyFileOrDirectory(File src, File dst) {
        if (src.isDirectory()) {
            if (!dst.exists()) {
                boolean ok = dst.mkdir();
                if (!ok) {
                    MRGSLog.error(String.format("Fail to create target directory while copying '%s' to '%s'", src.getAbsolutePath(), dst.getAbsolutePath()));
                    return false;
                }
            }
            String[] files = src.list();
            for (String fileName : files) {
                File newSrc = new File(src, fileName);
                File newDst = new File(dst, fileName);
                boolean ok = copyFileOrDirectory(newSrc, newDst);
                if (!ok) return false;
            }
            return true;
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                return true;
            }
            catch (IOException e) {
                MRGSLog.error(String.format("Fail to copy '%s' to '%s'", src.getAbsolutePath(), dst.getAbsolutePath()));
                return false;
            }
        }
    }
}

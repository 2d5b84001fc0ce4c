/*
 * A list of arbitrary objects that can be stored in a file and loaded back. save serialises the
 * list with Java object serialisation, passes the bytes through MRGS.encode with a key taken from
 * MRGSDefine, and writes them with MRGSFileManager. open reads the file and reverses each step,
 * using MRGS.decode with the same key. open reports every failure as a null result rather than an
 * exception.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {

    /**
     * Files written by save embed this value; changing it makes older files fail to deserialise,
     * and open turns that failure into null.
     */
    private static final long serialVersionUID = 1L;

    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }

    public static MRGSList open(String path)
    {
        MRGSList list = null;
        byte[] decript = null;

        // A missing or unreadable file leaves buf null, which ends as a null result below.
        byte[] buf = MRGSFileManager.readFile(path);
        if (buf != null) {
            decript = MRGS.decode(buf, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        }

        boolean isError = false;
        if (decript != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(decript);
                ObjectInputStream in = new ObjectInputStream(bis);
                // If the file holds some other serialised object, this cast throws
                // ClassCastException, which is caught by the general Exception branch.
                list = (MRGSList) in.readObject();
            } catch (StreamCorruptedException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                isError = true;
            } catch (OptionalDataException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                isError = true;
            } catch (ClassNotFoundException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                isError = true;
            } catch (IOException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                isError = true;
            } catch (Exception e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                isError = true;
            } catch (Throwable t) {
                Log.e(MRGSLog.LOG_TAG, t.getMessage(), t);
                isError = true;
            }
        } else {
            isError = true;
        }

        // Any caught failure discards a partly read result, so callers get either a whole list or
        // null.
        if (isError) {
            list = null;
        }
        return list;
    }

    public void save(String path)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;

        // A list that can't be serialized leaves the file as it was.
        try {
            out = new ObjectOutputStream(bos);
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return;
        }

        try {
            // Every element must be Serializable; otherwise writeObject throws
            // NotSerializableException, an IOException, and nothing is written.
            if (out != null)
                out.writeObject(this);
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return;
        }

        byte[] buf = bos.toByteArray();

        buf = MRGS.encode(buf, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        MRGSFileManager.writeFile(buf, path);
    }
}

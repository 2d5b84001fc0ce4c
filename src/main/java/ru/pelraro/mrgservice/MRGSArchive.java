package ru.pelraro.mrgservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a map into bytes (Java serialization) and back.
 */
class MRGSArchive {

    private final Object _object;
    private final byte[] _data;

    private MRGSArchive(Object object, byte[] data) {
        _object = object;
        _data = data;
    }

    static MRGSArchive archiveWithObject(MRGSMap object) {
        return new MRGSArchive(object, null);
    }

    static MRGSArchive archiveWithData(byte[] data) {
        return new MRGSArchive(null, data);
    }

    /** The bytes of the object, or null when it can't be written. */
    byte[] encodeObject() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(_object);
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            MRGSLog.error("MRGSArchive.encodeObject", e);
            return null;
        }
    }

    /** The object read from the bytes, or null when they can't be read. */
    Object decodeObject() {
        return unarchiveObjectWithData(_data);
    }

    static Object unarchiveObjectWithData(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MRGSLog.error("MRGSArchive.decodeObject", e);
            return null;
        }
    }
}

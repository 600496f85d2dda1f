/*
 * Saves and loads one serialized object per file. A write creates or truncates the file, and a
 * read returns the first object in it as Object, for the caller to cast or turn into text.
 */
package br.art.iai.mymotoboy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one object in a file with Java serialization, so it must be Serializable (the cached
 * delivery is kept as its JSON text). Writing replaces what the file held.
 */
public class ReadAndWriteObjectToFile {

    public static void writeObjectToFile(File file, Object object) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
        // A non-Serializable object throws NotSerializableException, an IOException, after the
        // file has already been opened and emptied.
        oos.writeObject(object);
        oos.close();
    }

    public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
        Object object = ois.readObject();
        ois.close();
        return object;
    }
}

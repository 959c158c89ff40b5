// Stand-in for SnappyDB (com.snappydb:snappydb-lib, a key/value store on a native LevelDB that
// cannot load on the JVM): the store, in Java. Entries are kept in key order and written to one
// file in the store's folder after each change; it is read back when the store is opened.
// Objects are serialized with Kryo, as the library does.
package com.snappydb.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.snappydb.DB;
import com.snappydb.SnappydbException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * The whole store is held in memory and each change rewrites the entire file, unlike SnappyDB,
 * whose native LevelDB does not rewrite every entry on each write. Keys are saved with writeUTF,
 * so a key whose encoded form tops 65535 bytes makes the save fail with a SnappydbException;
 * LevelDB sets no such limit on keys.
 */
public class DBImpl implements DB {

    private final File file;
    private final TreeMap<String, byte[]> entries = new TreeMap<>();
    private final Kryo kryo = new Kryo();

    public DBImpl(File folder) throws SnappydbException {
        kryo.setRegistrationRequired(false);
        file = new File(folder, "entries");
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                entries.put(key, value);
            }
        } catch (IOException e) {
            throw new SnappydbException("Failed to open the store " + folder, e);
        }
    }

    @Override
    public synchronized void put(String key, Object value) throws SnappydbException {
        Output output = new Output(256, -1);
        try {
            kryo.writeObject(output, value);
        } catch (KryoException e) {
            throw new SnappydbException("Failed to write " + key, e);
        }
        write(key, output.toBytes());
    }

    @Override
    public synchronized void putLong(String key, long value) throws SnappydbException {
        write(key, ByteBuffer.allocate(8).putLong(value).array());
    }

    @Override
    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        try {
            return kryo.readObject(new Input(read(key)), className);
        } catch (KryoException e) {
            throw new SnappydbException("Failed to read " + key + " as " + className.getName(), e);
        }
    }

    @Override
    public synchronized long getLong(String key) throws SnappydbException {
        byte[] value = read(key);
        if (value.length != 8) {
            throw new SnappydbException("Failed to get a long: " + key + " is no long");
        }
        return ByteBuffer.wrap(value).getLong();
    }

    @Override
    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        return entries.subMap(prefix, true, prefix + Character.MAX_VALUE, false).keySet().toArray(new String[0]);
    }

    @Override
    public synchronized void del(String key) throws SnappydbException {
        entries.remove(key);
        save();
    }

    private byte[] read(String key) throws SnappydbException {
        byte[] value = entries.get(key);
        if (value == null) {
            throw new SnappydbException("Failed to get " + key + ": NotFound");
        }
        return value;
    }

    private void write(String key, byte[] value) throws SnappydbException {
        entries.put(key, value);
        save();
    }

    private void save() throws SnappydbException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
        } catch (IOException e) {
            throw new SnappydbException("Failed to write the store " + file, e);
        }
    }
}

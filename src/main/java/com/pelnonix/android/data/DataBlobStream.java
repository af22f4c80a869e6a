/*
 * Keeps typed values under string keys in two parallel insertion-ordered maps, one for the value
 * and one for its type tag. Every write overload and unmarshall go through put, which adds or
 * removes a key in both maps at once. The read methods look only at the stored value's Java class,
 * while marshall and readValue switch on the tag. Nested blobs and blob arrays are held as their
 * marshalled bytes and are rebuilt only when read.
 */
package com.pelnonix.android.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keyed values that a DataBlob writes in marshall and reads back by name in unmarshall.
 *
 * The bytes are an entry count, then for each entry its key, a type tag and the value. Writing a
 * null object removes the key, so has() is false for it and it reads back as null. A missing key
 * reads as null for strings, arrays and blobs, 0 for numbers and false for booleans. Nested blobs
 * are stored as their own marshall bytes and rebuilt through the class's no-argument constructor
 * and unmarshall.
 */
public class DataBlobStream
{
    /**
     * Each tag is written as one byte before its value, and readValue must map the same numbers
     * back, so changing one makes bytes already stored unreadable.
     */
    private static final byte STRING = 1, INT = 2, LONG = 3, DOUBLE = 4, BOOLEAN = 5, BYTES = 6,
            STRINGS = 7, BLOB = 8, BLOBS = 9;

    /**
     * A LinkedHashMap, so marshall writes entries in the order their keys were first written, and
     * rewriting a key keeps its place.
     */
    private final Map<String, Object> m_values = new LinkedHashMap<>();
    /**
     * Holds exactly the keys of m_values, which marshall relies on when it unboxes the tag for
     * each value key.
     */
    private final Map<String, Byte> m_types = new LinkedHashMap<>();

    public DataBlobStream()
    {
    }

    /**
     * Starts with the entries held in bytes and throws the same exceptions as unmarshall.
     */
    public DataBlobStream(byte[] bytes)
    {
        unmarshall(bytes);
    }

    /***********************************************************************
        writing
    ***********************************************************************/
    public void write(String key, String value)
    {
        put(key, STRING, value);
    }

    public void write(String key, int value)
    {
        put(key, INT, value);
    }

    public void write(String key, long value)
    {
        put(key, LONG, value);
    }

    public void write(String key, double value)
    {
        put(key, DOUBLE, value);
    }

    public void write(String key, boolean value)
    {
        put(key, BOOLEAN, value);
    }

    public void write(String key, byte[] value)
    {
        put(key, BYTES, value);
    }

    public void write(String key, String[] value)
    {
        put(key, STRINGS, value);
    }

    public void write(String key, DataBlob value)
    {
        put(key, BLOB, value == null ? null : value.marshall());
    }

    public void write(String key, DataBlob[] value)
    {
        // A null array removes the key, but null elements stay as null entries; they are written
        // with length -1 and come back as null from readDataBlobArray.
        byte[][] blobs = null;
        if (value != null)
        {
            blobs = new byte[value.length][];
            for (int ii = 0; ii < value.length; ++ii)
                blobs[ii] = value[ii] == null ? null : value[ii].marshall();
        }
        put(key, BLOBS, blobs);
    }

    /**
     * A null value clears the key in both maps, so has() turns false and the read methods give
     * their defaults.
     */
    private void put(String key, byte type, Object value)
    {
        if (value == null)
        {
            m_values.remove(key);
            m_types.remove(key);
            return;
        }
        m_values.put(key, value);
        m_types.put(key, type);
    }

    /***********************************************************************
        reading
    ***********************************************************************/
    public boolean has(String key)
    {
        return m_values.containsKey(key);
    }

    public String readString(String key)
    {
        Object value = m_values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int readInt(String key)
    {
        // A stored long or double is narrowed, e.g. the long 4294967297 reads as 1.
        return number(key).intValue();
    }

    public long readLong(String key)
    {
        return number(key).longValue();
    }

    public double readDouble(String key)
    {
        return number(key).doubleValue();
    }

    public boolean readBoolean(String key)
    {
        Object value = m_values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public byte[] readByteArray(String key)
    {
        Object value = m_values.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public String[] readStringArray(String key)
    {
        Object value = m_values.get(key);
        // Returns a clone, so a caller changing the array does not change the stored one.
        return value instanceof String[] ? ((String[]) value).clone() : null;
    }

    public <T extends DataBlob> T readDataBlob(String key, Class<T> type)
    {
        Object value = m_values.get(key);
        // Any byte[] value passes this check, so a key written with write(String, byte[]) is also
        // parsed as a blob.
        return value instanceof byte[] ? create(type, (byte[]) value) : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends DataBlob> T[] readDataBlobArray(String key, Class<T> type)
    {
        Object value = m_values.get(key);
        // A single blob or byte array is a byte[], not a byte[][], so it reads as null here.
        if (!(value instanceof byte[][]))
            return null;

        byte[][] blobs = (byte[][]) value;
        T[] result = (T[]) Array.newInstance(type, blobs.length);
        for (int ii = 0; ii < blobs.length; ++ii)
            result[ii] = blobs[ii] == null ? null : create(type, blobs[ii]);
        return result;
    }

    private Number number(String key)
    {
        Object value = m_values.get(key);
        // Missing keys and values that are not numbers become Integer 0, so the callers give 0, 0L
        // or 0.0.
        return value instanceof Number ? (Number) value : Integer.valueOf(0);
    }

    private static <T extends DataBlob> T create(Class<T> type, byte[] bytes)
    {
        try
        {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // Lets a private no-argument constructor be used as well.
            constructor.setAccessible(true);
            T blob = constructor.newInstance();
            blob.unmarshall(bytes);
            return blob;
        }
        catch (ReflectiveOperationException e)
        {
            // A missing no-argument constructor, an abstract class or a constructor that throws
            // all end here; exceptions from unmarshall itself pass through unchanged.
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    /***********************************************************************
        marshalling
    ***********************************************************************/
    public byte[] marshall()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Example: the single entry "a" holding INT 5 gives 14 bytes: count 4, key length 4
            // plus 1 byte of text, tag 1, value 4.
            out.writeInt(m_values.size());
            for (Map.Entry<String, Object> entry : m_values.entrySet())
            {
                byte type = m_types.get(entry.getKey());
                writeText(out, entry.getKey());
                out.writeByte(type);
                writeValue(out, type, entry.getValue());
            }
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // A ByteArrayOutputStream does not throw.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the entries held in bytes, replacing those with the same keys. Null or empty bytes add
     * nothing; bytes that are not a stream throw IllegalArgumentException.
     */
    public void unmarshall(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
            return;

        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // A negative count reads as no entries.
            int count = in.readInt();
            for (int ii = 0; ii < count; ++ii)
            {
                String key = readText(in);
                byte type = in.readByte();
                // Each entry is stored as soon as it is read, so bytes that fail partway leave
                // their earlier entries added; a BYTES or BLOB length of -1 gives null, which
                // removes the key.
                put(key, type, readValue(in, type));
            }
        }
        catch (IOException e)
        {
            // Covers truncated bytes and unknown tags alike.
            throw new IllegalArgumentException("Not a DataBlobStream", e);
        }
    }

    private static void writeValue(DataOutputStream out, byte type, Object value) throws IOException
    {
        switch (type)
        {
            case STRING: writeText(out, (String) value); break;
            case INT: out.writeInt((Integer) value); break;
            case LONG: out.writeLong((Long) value); break;
            case DOUBLE: out.writeDouble((Double) value); break;
            case BOOLEAN: out.writeBoolean((Boolean) value); break;
            case BYTES:
            // Both tags share the length-prefixed form, so only the tag tells them apart on
            // reading.
            case BLOB: writeBytes(out, (byte[]) value); break;
            case STRINGS:
                String[] strings = (String[]) value;
                out.writeInt(strings.length);
                for (String s : strings)
                {
                    // A presence flag before each element keeps null strings apart from empty
                    // ones.
                    out.writeBoolean(s != null);
                    if (s != null)
                        writeText(out, s);
                }
                break;
            case BLOBS:
                byte[][] blobs = (byte[][]) value;
                out.writeInt(blobs.length);
                for (byte[] blob : blobs)
                    writeBytes(out, blob);
                break;
            default: throw new IOException("Unknown type " + type);
        }
    }

    private static Object readValue(DataInputStream in, byte type) throws IOException
    {
        switch (type)
        {
            case STRING: return readText(in);
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case DOUBLE: return in.readDouble();
            case BOOLEAN: return in.readBoolean();
            case BYTES:
            case BLOB: return readBytes(in);
            case STRINGS:
                String[] strings = new String[in.readInt()];
                for (int ii = 0; ii < strings.length; ++ii)
                    strings[ii] = in.readBoolean() ? readText(in) : null;
                return strings;
            case BLOBS:
                byte[][] blobs = new byte[in.readInt()][];
                for (int ii = 0; ii < blobs.length; ++ii)
                    blobs[ii] = readBytes(in);
                return blobs;
            default: throw new IOException("Unknown type " + type);
        }
    }

    // A length of -1 stands for a null array.
    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException
    {
        out.writeInt(bytes == null ? -1 : bytes.length);
        if (bytes != null)
            out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        int length = in.readInt();
        // Any negative length reads as null, not just -1.
        if (length < 0)
            return null;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    // UTF-8 with a length, since writeUTF stops at 64 KB.
    private static void writeText(DataOutputStream out, String text) throws IOException
    {
        writeBytes(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String readText(DataInputStream in) throws IOException
    {
        // The length is in bytes, not characters, so "é" is stored with length 2.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}

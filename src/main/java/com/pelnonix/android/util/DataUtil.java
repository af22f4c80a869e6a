package com.pelnonix.android.util;

import com.pelnonix.android.data.DataBlobStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Stream and file helpers, and the date form every DataBlob uses: epoch milliseconds, with 0
 * standing for a null date.
 */
public class DataUtil
{
    /**
     * Reads the stream to its end. The stream is left open.
     */
    public static byte[] readInputStream(InputStream stream) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        return bytes.toByteArray();
    }

    public static byte[] readFile(File file) throws IOException
    {
        try (FileInputStream stream = new FileInputStream(file))
        {
            return readInputStream(stream);
        }
    }

    /**
     * Replaces the file's contents, creating it and its missing directories first.
     */
    public static void writeFile(File file, byte[] bytes) throws IOException
    {
        createFileRecursive(file);
        try (FileOutputStream stream = new FileOutputStream(file))
        {
            stream.write(bytes);
        }
    }

    /**
     * Creates the missing parent directories and then the empty file. An existing file is kept.
     */
    public static void createFileRecursive(File file) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create " + parent);
        if (!file.exists() && !file.createNewFile())
            throw new IOException("Cannot create " + file);
    }

    public static Date readDate(DataBlobStream stream, String key)
    {
        long time = stream.readLong(key);
        return time == 0 ? null : new Date(time);
    }

    public static void writeDate(DataBlobStream stream, String key, Date date)
    {
        stream.write(key, date != null ? date.getTime() : 0L);
    }
}

/*
 * Turns data into strings. readString drains a stream into UTF-8 text. serialize and deserialize
 * are a matched pair that convert an object graph to and from one line of Base64 through Java
 * object streams.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StreamUtils {

    /**
     * Читает поток целиком как текст UTF-8
     */
    public static String readString(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        // Appends only the count bytes that each read actually filled, so short reads are handled.
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Closes the caller's stream, so the stream cannot be read again after this returns.
        stream.close();
        // Decodes once over all bytes, so a multibyte character split across two 2048-byte reads
        // stays intact.
        return out.toString("UTF-8");
    }

    /**
     * Объект в строку (для хранения в настройках)
     */
    public static String serialize(Object object) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(out);
            // An object that is not Serializable throws NotSerializableException, which is an
            // IOException and ends in null.
            objectStream.writeObject(object);
            objectStream.close();
            // NO_WRAP gives a single line with no breaks, and deserialize decodes with the same
            // flag.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Строка обратно в объект; пустая или испорченная строка даёт null
     */
    public static Object deserialize(String string) {
        if (string == null || string.isEmpty()) return null;
        try {
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP))).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

// Stand-in for the maker's cache utilities: Java-serialises objects to Base64 text for the stores.
package com.calvodex.ads.fw.common.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class CacheUtil {

    public static String serializeObject(Object object) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to serialize " + object.getClass().getName(), e);
        }
    }

    public static Object deSerializeObject(String serialized) {
        if (serialized == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized.trim())))) {
            return in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to deserialize the stored object", e);
        }
    }
}

/*
 * Converts Serializable objects to and from byte arrays with Java object streams, and stores or
 * loads them as files named key plus ".data" in the app's private files directory. The in-memory
 * pair wraps any failure in the unchecked SerializationException. The file pair instead logs
 * errors through Log and returns normally, so a failed restore yields null just as a missing file
 * does. A value written by serializeToFile under a key is read back by restoreFromFile with the
 * same key.
 */
package com.zenberel.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Общий класс для сериализации данных
 */
public abstract class Serializer {

	/**
	 * Because it is unchecked, callers of serialize and deserialize need no throws clause; the
	 * original exception is kept as the cause.
	 */
	public static class SerializationException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SerializationException(Throwable t) {
			super(t);
		}
	}

	/**
	 * Сериализует объект, преобразуя его в массив байт
	 */
	public static byte[] serialize(Serializable serializableToByteArray) {
		byte[] bs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutput oos = new ObjectOutputStream(baos);
			oos.writeObject(serializableToByteArray);
			bs = baos.toByteArray();
			oos.close();
			baos.close();
		} catch (Exception e) {
			throw new SerializationException(e);
		}

		return bs;
	}

	/**
	 * Восстанавливает объект из массива через десериализацию
	 */
	public static <T extends Serializable> T deserialize(byte[] serializedByteArray) {
		T serialized = null;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(serializedByteArray);
			ObjectInput ois = new ObjectInputStream(bais);
			// The cast to T is unchecked, so an object of another type fails only with a
			// ClassCastException at the caller's assignment, outside this try.
			serialized = (T) ois.readObject();
			bais.close();
			ois.close();
		} catch (Exception e) {
			throw new SerializationException(e);
		}

		return serialized;
	}
	
	/**
	 * Example: key "settings" maps to settings.data in the files directory, so key must be usable
	 * as a file name.
	 */
	private static File getStorageFile(Context context, String key) {
        return new File(context.getFilesDir(), key + ".data");
    }

    public static void serializeToFile(Context context, Serializable data, String key) {
        // Passing null deletes the stored file for the key instead of writing anything, so a later
        // restoreFromFile returns null.
        if (data == null) {
            getStorageFile(context, key).delete();
            return;
        }

        OutputStream fileOut = null;
        ObjectOutputStream out = null;

        try {
            fileOut = new BufferedOutputStream(new FileOutputStream(getStorageFile(context, key)));
            out = new ObjectOutputStream(fileOut);
            out.writeObject(data);
        } catch (IOException e) {
            Log.e("Cannot serialize object: " + key, e);
        } finally {
            try {
                if (fileOut != null) {
                    fileOut.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static Serializable restoreFromFile(Context context, String key) {
        File file = getStorageFile(context, key);

        // A missing file returns null without logging; a read or class failure also ends in null,
        // but after logging.
        if (!file.exists()) {
            return null;
        }

        Serializable result = null;

        InputStream fileIn = null;
        ObjectInputStream in = null;

        try {
            fileIn = new BufferedInputStream(new FileInputStream(file));
            in = new ObjectInputStream(fileIn);
            result = (Serializable) in.readObject();
        } catch (Exception e) {
            Log.e("Cannot restore serialized object: " + key, e);
        } finally {
            try {
                fileIn.close();
                in.close();
            } catch (Exception e) {
            }
        }

        return result;
    }
}

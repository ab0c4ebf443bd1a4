package com.telmezo.lib.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.LoggerFactory;

/**
 * Java object serialization helpers. Every failure is logged and reported as null.
 */
public class SerializationUtil {

	/**
	 * Convert the input object to a byte array
	 */
	public static byte[] serializeByte(Object object) {
		byte[] bytes;
		
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The object and everything it references must be Serializable, otherwise null is
			// returned.
			ObjectOutputStream stream = new ObjectOutputStream(output);
			stream.writeObject(object);
			// Closing flushes what the object stream still buffers
			stream.close();
			bytes = output.toByteArray();
		} 
		catch(Exception e) {
			bytes = null;
			
			LoggerFactory.getLogger(SerializationUtil.class)
				.error(
					String.format(
						"Unable to serialize object of class %s: %s", 
						object.getClass().getName(), 
						e.getMessage()
					), 
					e
				);
		}
		
		return bytes;
	}

	/**
	 * Convert the input byte array to the original object
	 */
	public static Object deserializeByte(byte[] input) {
		Object object = null;
		
		if (input != null) {
			try {
				ByteArrayInputStream data = new ByteArrayInputStream(input);
				ObjectInputStream stream = new ObjectInputStream(data);
				// The class named in the bytes must be loadable here; otherwise
				// ClassNotFoundException is caught and null returned.
				object = stream.readObject();
			} 
			catch(Exception e) {
				LoggerFactory.getLogger(SerializationUtil.class).error("Unable to deserialize object: " + e.getMessage(), e);
			}
		}
		
		return object;
	}	
	
	/**
	 * Serialize the input object and return a base64 encoded serialized object
	 */
	public static String serializeBase64(Object object) {
		// Gives null when serialization failed, because Base64Util.encode passes null through.
		return Base64Util.encode(serializeByte(object));
	}

	/**
	 * Deserialize a base64 encoded serialized object to the original object
	 */
	public static Object deserializeBase64(String input) {
		Object object = null;
		
		if (input != null) {
			try {
				// Uses the same flag as serializeBase64. Malformed Base64 throws
				// IllegalArgumentException, which is caught and gives null.
				object = deserializeByte(Base64.decode(input, Base64.NO_WRAP));
			} 
			catch(Exception e) {
				LoggerFactory.getLogger(SerializationUtil.class).error("Unable to deserialize base64 encoded object: " + e.getMessage(), e);
			}
		}
		
		return object;
	}
}

// Stand-in for the maker's library net.jakobmagiera.lang, written from its callers in de.bradevia.
package net.jakobmagiera.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copies of serializable objects.
 */
public final class Cloner {

	private Cloner() {
	}

	/**
	 * A deep copy made by a serialization round trip; null stays null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T original) {
		if (original == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(original);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot clone " + original, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

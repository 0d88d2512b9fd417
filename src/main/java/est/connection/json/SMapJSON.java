/*
 * Makes a JsonModel serializable by storing its JSON as text. writeObject copies the current
 * object into savedJson before default serialization, and readObject reloads it through
 * loadFromString and then clears the field.
 */
package est.connection.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class SMapJSON extends JsonModel implements Serializable {
	private String savedJson;

	private void writeObject(ObjectOutputStream oos) throws IOException {
		if (getJson() != null) {
			savedJson = getJson().toString();
		} else {
			savedJson = null;
		}
		oos.defaultWriteObject();
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		ois.defaultReadObject();
		// When savedJson is null, data stays null after deserialization and onChanged is not
		// called.
		if (savedJson != null) {
			loadFromString(savedJson);
		}
		savedJson = null;
	}
}

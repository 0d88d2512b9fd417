/*
 * Plain serializable holder for one phone-book contact; its public fields are set directly, and
 * the getters return them unchanged.
 */
package est.taxi.android.json;

import java.io.Serializable;

public class PhoneContact implements Serializable {
    public long contactId;
    public String name;
    public String phone;
	public String email;
    public int type;
    public boolean isPrimary;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

	public String getEmail() {
		return email;
	}
}

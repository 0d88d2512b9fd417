/*
 * Editable Gson model of a person's profile fields, without id or contacts. equals and hashCode
 * use the same six fields: last, first and middle name, gender, language and birth date. The
 * picture tag takes no part in either, so two profiles that differ only in their photo count as
 * equal.
 */
package app.auth.Responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PersonInfo
{
    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("middle_name")
    private String middleName;

    @Expose
    @SerializedName("gender")
    private String gender;

    /**
     * Primitive, so a missing language_id reads as 0 and equals compares it with ==.
     */
    @Expose
    @SerializedName("language_id")
    private long languageId;

    @Expose
    @SerializedName("birth_date")
    private String birthDate;

    /**
     * Left out of equals and hashCode: a new picture alone does not make a profile unequal.
     */
    @Expose
    @SerializedName("profile_picture_tag")
    private String profilePictureTag;

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getMiddleName()
    {
        return middleName;
    }

    public void setMiddleName(String middleName)
    {
        this.middleName = middleName;
    }

    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public long getLanguageId()
    {
        return languageId;
    }

    public void setLanguageId(long languageId)
    {
        this.languageId = languageId;
    }

    public String getBirthDate()
    {
        return birthDate;
    }

    public void setBirthDate(String birthDate)
    {
        this.birthDate = birthDate;
    }

    public String getProfilePictureTag()
    {
        return profilePictureTag;
    }

    public void setProfilePictureTag(String profilePictureTag)
    {
        this.profilePictureTag = profilePictureTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersonInfo that = (PersonInfo) o;

        // a missing middle name is treated as an empty one
        if(this.middleName==null)
            this.middleName ="";
        if(that.middleName==null)
            that.middleName = "";
        // The primitive language id is compared first; each string field then counts as equal when
        // both sides are null or both hold equal text.
        if (languageId != that.languageId) return false;
        if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null) return false;
        if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)return false;
        if (middleName != null ? !middleName.equals(that.middleName) : that.middleName != null ) return false;
        if (gender != null ? !gender.equals(that.gender) : that.gender != null)return false;
        // The last check decides the result; profilePictureTag is never compared.
        return birthDate != null ? birthDate.equals(that.birthDate) : that.birthDate == null;

    }

    @Override
    public int hashCode() {
        // Null fields add 0 here, and "".hashCode() is also 0, so a null middle name hashes the
        // same as the "" that equals swaps in, and equal objects keep equal hashes.
        int result = lastName != null ? lastName.hashCode() : 0;
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (middleName != null ? middleName.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        // Folds the 64-bit id into an int by XOR of its high and low halves, the same result as
        // Long.hashCode.
        result = 31 * result + (int) (languageId ^ (languageId >>> 32));
        result = 31 * result + (birthDate != null ? birthDate.hashCode() : 0);
        return result;
    }
}

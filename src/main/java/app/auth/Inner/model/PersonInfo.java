/*
 * Gson model of a person as the auth API sends it, each field mapped by the snake_case name in its
 * @SerializedName. The list fields start as empty ArrayLists, so a response that leaves them out
 * still gives empty lists to the getters.
 */
package app.auth.Inner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PersonInfo {

    /**
     * A primitive long, so a response without person_id reads as 0.
     */
    @SerializedName("person_id")
    @Expose
    private long personId;

    @SerializedName("login")
    @Expose
    private String login;

    @SerializedName("first_name")
    @Expose
    private String firstName;

    @SerializedName("middle_name")
    @Expose
    private String middleName;

    @SerializedName("last_name")
    @Expose
    private String lastName;

    @SerializedName("gender")
    @Expose
    private String gender;

    @SerializedName("birth_date")
    @Expose
    private String birthDate;

    /**
     * Also primitive: a missing language_id reads as 0.
     */
    @SerializedName("language_id")
    @Expose
    private long languageId;

    @SerializedName("profile_picture_tag")
    @Expose
    private String profilePictureTag;

    /**
     * Elements are parsed into the PhoneInfo and EmailInfo models; getPhones and getEmails return
     * these same list objects, so changes made through them change this person.
     */
    @SerializedName("phones")
    @Expose
    private List<PhoneInfo> phones = new ArrayList<>();

    @SerializedName("emails")
    @Expose
    private List<EmailInfo> emails = new ArrayList<>();

    /**
     * drivers and clients are parsed only as untyped objects and have no getters, so nothing
     * outside the class reads them.
     */
    @SerializedName("drivers")
    @Expose
    private List<Object> drivers = new ArrayList<>();

    @SerializedName("clients")
    @Expose
    private List<Object> clients = new ArrayList<>();

    public long getPersonId() {
        return personId;
    }

    public String getLogin() {
        return login;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public long getLanguageId() {
        return languageId;
    }

    public String getProfilePictureTag() {
        return profilePictureTag;
    }

    public List<PhoneInfo> getPhones() {
        return phones;
    }

    public List<EmailInfo> getEmails() {
        return emails;
    }
}

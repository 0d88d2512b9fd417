/*
 * Keeps the list of user profiles in memory and mirrors it as one JSON string in private
 * SharedPreferences. The constructor loads the list once, and each change replaces the list and
 * writes the whole thing back through persistProfiles. Loading first tries the UserProfile shape;
 * if Gson throws, it reparses the same string as UserProfileOLD and copies the fields across. The
 * public methods are synchronized on the instance, so changes and writes from different threads do
 * not interleave.
 */
package app.auth.Inner.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import app.auth.Inner.Utils.AuthUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ProfileStorage {

    SharedPreferences preferences;
    Context context;

    GsonBuilder gson = new GsonBuilder();

    Gson serializer = gson.create();

    /**
     * Current list, guarded by this instance's lock; getProfiles2 hands out copies, so later saves
     * and deletes do not change a list a caller already holds.
     */
    private ArrayList<UserProfile> profiles = new ArrayList<>();

    public ProfileStorage(Context context) {

        gson = new GsonBuilder();
        serializer = gson.create();
        this.context = context;
        // The preference file name here and the userProfilesListStr key in loadProfiles and
        // persistProfiles must stay unchanged, or existing stored profiles are no longer found.
        preferences = this.context.getSharedPreferences("userProfilesPrefs", Context.MODE_PRIVATE);
        // Runs after preferences and serializer are assigned, because loadProfiles uses both.
        profiles = loadProfiles();
    }

    /**
     * Returns a shallow copy: adding or removing entries does not touch storage, but the
     * UserProfile objects themselves are shared with the stored list.
     */
    public synchronized ArrayList<UserProfile> getProfiles2() {
        ArrayList<UserProfile> returnList = new ArrayList<>();
        returnList.addAll(profiles);
        System.out.println("getProfiles() " + profiles.size());
        return returnList;
    }

    /**
     * Swaps in an empty list, writes it out, and only then notifies AuthUtils.
     */
    public synchronized void clearProfiles() {
        profiles = new ArrayList<>();
        persistProfiles();
        AuthUtils.onProfilesCleared();
    }

    /**
     * Inserts or replaces by profileId and persists. If nothing is stored, or only one profile
     * with the same id is stored, the incoming profile is set inactive; otherwise it and every
     * stored profile are set active. Example: saving id 7 while ids 3 and 5 are stored marks all
     * three active.
     */
    public synchronized void saveProfile(UserProfile profile) {
        if (profiles.size() == 0 || (profiles.size() == 1 && profiles.get(0).getProfileId() == profile.getProfileId()))
            profile.setActive(false);
        else {
            profile.setActive(true);
            for (UserProfile userProfile : profiles)
                userProfile.setActive(true);
        }

        ArrayList<UserProfile> profileArray2 = getProfiles2();

        UserProfile oldProfile = null;

        for (UserProfile userProfile : profileArray2) {
            if (userProfile.getProfileId() == profile.getProfileId())
                oldProfile = userProfile;
        }

        // Keeps the stored picture tag, overwriting any tag the incoming profile carried.
        if (oldProfile != null) {
            profile.setPictureTag(oldProfile.getPictureTag());
        }

        // remove matches by profileId through UserProfile.equals; when no id matched, oldProfile
        // is null and the profile is just appended, and a replaced profile moves to the end of the
        // list.
        profileArray2.remove(oldProfile);
        profileArray2.add(profile);

        profiles = profileArray2;

        persistProfiles();


    }

    /**
     * Removes the profile whose refresh token matches, with TextUtils.equals treating two nulls as
     * equal. If several match, the last match is picked and remove drops the first entry equal to
     * it by profileId; nothing is written when none match.
     */
    public synchronized void deleteProfile(String refreshToken) {
        ArrayList<UserProfile> profileArray2 = getProfiles2();

        UserProfile profile = null;

        for (UserProfile userProfile : profileArray2) {
            if (TextUtils.equals(userProfile.getTokens().getRefreshToken(), refreshToken))
                profile = userProfile;
        }

        if (profile != null) {
            profileArray2.remove(profile);
            profiles = profileArray2;
            persistProfiles();
        }

        System.out.println("deleteUserProfile() " + profiles.size());
    }

    private ArrayList<UserProfile> loadProfiles() {
        String userProfiles = preferences.getString("userProfilesListStr", "");

        // An empty stored string means nothing has been saved yet, so an empty list is returned.
        if (userProfiles.equals(""))
            return new ArrayList<>();
        else {

            ArrayList<UserProfile> arrayList = null;
            Type type;

            // If parsing in the current shape throws, the same JSON is reparsed as UserProfileOLD
            // and each entry is copied field by field; an exception from that second parse
            // propagates to the caller.
            try {
                type = new TypeToken<ArrayList<UserProfile>>() {}.getType();
                arrayList = serializer.fromJson(userProfiles, type);

            } catch (Exception ex) { /* пробуем старый объект*/

                arrayList = new ArrayList<>();

                type = new TypeToken<ArrayList<UserProfileOLD>>() {}.getType();

                ArrayList<UserProfileOLD> oldArrayList = serializer.fromJson(userProfiles, type);

                // Only fields that both shapes share are copied, so the old phoneNumbers and
                // emails lists are dropped.
                for (UserProfileOLD userProfileOLD : oldArrayList) {
                    UserProfile userProfileNEW = new UserProfile();
                    userProfileNEW.setProfileId(userProfileOLD.getProfileId());
                    userProfileNEW.setLogin(userProfileOLD.getLogin());
                    userProfileNEW.setNickname(userProfileOLD.getNickname());
                    userProfileNEW.setFirstName(userProfileOLD.getFirstName());
                    userProfileNEW.setLastName(userProfileOLD.getLastName());
                    userProfileNEW.setEmail(userProfileOLD.getEmail());
                    userProfileNEW.setPictureTag(userProfileOLD.getPictureTag());
                    userProfileNEW.setTokens(userProfileOLD.getTokens());
                    userProfileNEW.setActive(userProfileOLD.isActive());
                    userProfileNEW.setLinkedIds(userProfileOLD.getLinkedIds());
                    arrayList.add(userProfileNEW);
                }
            }

            return arrayList;
        }
    }

    public synchronized void persistProfiles() {

        // Serializes the whole list on every call; commit writes synchronously and returns whether
        // it succeeded.
        String result = serializer.toJson(profiles);
        preferences.edit().putString("userProfilesListStr", result).commit();
    }
}

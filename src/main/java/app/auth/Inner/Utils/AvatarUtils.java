package app.auth.Inner.Utils;

import android.content.Context;

public class AvatarUtils {

    private AvatarUtils() {
    }

    // Picture tag of a profile that has no uploaded photo: the person's default avatar
    public static String defaultTag(Context context, long personId) {
        return "default_" + personId;
    }
}

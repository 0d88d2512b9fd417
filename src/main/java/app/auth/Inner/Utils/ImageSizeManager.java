package app.auth.Inner.Utils;

import android.content.Context;

import app.auth.ImageType;

// Picks the image resolution ("WIDTHxHEIGHT" in pixels) to ask the image server for, from the screen density
public class ImageSizeManager {

    private static final int AVATAR_DP = 96;
    private static final int CAR_PHOTO_DP = 320;

    private final float density;

    public ImageSizeManager(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public String getImageSize(ImageType imageType) {
        int side = Math.round((imageType == ImageType.Avatar ? AVATAR_DP : CAR_PHOTO_DP) * density);
        return side + "x" + side;
    }
}

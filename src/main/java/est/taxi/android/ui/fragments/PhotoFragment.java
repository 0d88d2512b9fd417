/*
 * Shows a bitmap handed over in the arguments. On the save button it writes the bitmap to a JPEG
 * in the cache directory and gives that file to the app's image loader as the avatar. The save
 * button is wired only when a bitmap is present, so with none the screen stays empty and save does
 * nothing. The fragment removes itself once the loader reports success.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.auth.ImageType;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.log.Logger;
import est.taxi.android.ui.RefreshListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a photo over the whole screen; the save button takes it as the person's avatar.
 */
public class PhotoFragment extends BaseSearchFragment {

    public static PhotoFragment newInstance(Bitmap bitmap) {
        PhotoFragment f = new PhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable("bitmap", bitmap);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_photo);
        Bitmap bitmap = getArgs().getParcelable("bitmap");
        if (bitmap != null) {
            ((ImageView) v.findViewById(R.id.ivPhoto)).setImageBitmap(bitmap);
            v.findViewById(R.id.actionbarSaveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAvatar(bitmap);
                }
            });
        }
        return v;
    }

    // The avatar loader keeps the photo as not yet uploaded and uploads it (AvatarImageLoader.AvatarRefreshTask)
    private void saveAvatar(Bitmap bitmap) {
        // The fixed file name means each save overwrites the previous photo.jpg in the cache
        // directory.
        File file = new File(getAct().getCacheDir(), "photo.jpg");
        // The try-with-resources closes the stream before the loader is given the file, so the
        // loader sees the finished JPEG; 90 is the quality on a scale of 0 to 100.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.error("PhotoFragment", "saveAvatar: " + e.getMessage());
            // On a write error only a log line is left and the loader is never called, so the
            // screen stays open.
            return;
        }
        App.instance.getImageLoader().cacheDownloadedFile(ImageType.Avatar, file, new RefreshListener() {
            @Override
            public void onSuccess() {
                // closes after the loader has scheduled the upload (the screen below loads the avatar again)
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        getAct().removeFragment(PhotoFragment.this);
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public String getScreenName() {
        return "FPhoto";
    }
}

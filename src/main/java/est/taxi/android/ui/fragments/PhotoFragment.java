package est.taxi.android.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import est.taxi.android.R;

/**
 * Shows a photo over the whole screen.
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
        }
        return v;
    }

    @Override
    public String getScreenName() {
        return "FPhoto";
    }
}

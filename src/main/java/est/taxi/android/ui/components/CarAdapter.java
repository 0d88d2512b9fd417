/*
 * Shows a list of cars, one row per MapCarInfo, with the car name, a rendered number plate image
 * and an optional distance line.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.utils.BitmapUtils;

import java.util.ArrayList;

public class CarAdapter extends ArrayAdapter {

    /**
     * The same list passed to ArrayAdapter; rows are read from it directly, so changes to it show
     * after notifyDataSetChanged.
     */
    private ArrayList<MapCarInfo> cars;

    @Override
    public Object getItem(int i) {
        return getCar(i);
    }

    public CarAdapter(Context context, ArrayList<MapCarInfo> cars) {
        super(context, 0, cars);
        this.cars = cars;
    }

    @Override public int getCount() {
        return cars.size();
    }

    public MapCarInfo getCar(int position) {
        return cars.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup viewGroup) {

        // A new row is inflated only when no view is recycled; its child views are cached in a
        // CarViewHolder tag so rebinding skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ad_car_row, viewGroup, false);

            CarViewHolder row = new CarViewHolder();
            row.carImage = (ImageView) convertView.findViewById(R.id.ad_car_row_car_image);
            row.carName = (TextView) convertView.findViewById(R.id.ad_car_row_car_name);
            row.carNumberImage = (ImageView) convertView.findViewById(R.id.ad_car_row_car_number);
            row.distanceText = (TextView) convertView.findViewById(R.id.ad_car_row_ditance_to_car);

            convertView.setTag(row);
        }

        MapCarInfo c = getCar(position);

        CarViewHolder row = (CarViewHolder) convertView.getTag();

        row.carName.setText(c.getCarName());
        // The car number is drawn into a new bitmap on every bind rather than cached.
        Bitmap b = BitmapUtils.createCarNumberBitmap(getContext(), c.getCarNumber());
        row.carNumberImage.setImageBitmap(b);

        // A null distance hides and clears the distance line; otherwise the text is put into the
        // main_distance_pattern format string.
        if (c.getDistanceText() != null) {
            row.distanceText.setVisibility(View.VISIBLE);
            row.distanceText.setText(String.format(getContext().getString(R.string.main_distance_pattern), c.getDistanceText()));
        } else {
            row.distanceText.setVisibility(View.GONE);
            row.distanceText.setText("");
        }
        // The car image is always cleared, so a recycled row never keeps an earlier car's picture.
        row.carImage.setImageBitmap(null);

        return convertView;
    }

    private static final class CarViewHolder {
        public ImageView carNumberImage;

        public ImageView carImage;

        public TextView carName;

        public TextView distanceText;
    }
}

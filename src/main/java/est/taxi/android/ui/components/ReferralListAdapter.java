/*
 * Lists referrals with a name line, a relative registration date and an avatar. The list can be
 * swapped through updateReferrals, which triggers a redraw. For each row, getView takes the name
 * from displayName and the date from formatRelativeDate, which measures against the session
 * timestamp in App's config. It then starts an avatar load whose callback toggles between a
 * placeholder image and a round avatar button. Row views are cached in a holder built from the
 * inflated row.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.ImageType;
import est.gui.controls.RoundImageButton;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.json.Referral;
import est.taxi.android.ui.AvatarImageLoader.LoadCallback;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;

public class ReferralListAdapter extends BaseAdapter {
    /**
     * Month names in the form used after a day number, indexed by month-of-year minus one. For
     * example, month 3 gives index 2, "Марта".
     */
    private static String[] monthNames = new String[]{"Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря"};
    private List<Referral> referrals;
    private LayoutInflater inflater;
    private Typeface nameTypeface;
    private Typeface dateTypeface;
    private static class ReferralViewHolder {
        private ImageView avatarView;
        private RoundImageButton avatarButton;
        private TextView nameView;
        private TextView dateView;

        public ReferralViewHolder(View rowView) {
            avatarView = (ImageView)rowView.findViewById(R.id.ivAvatar);
            avatarButton = (RoundImageButton)rowView.findViewById(R.id.ribAvatar);
            nameView = (TextView)rowView.findViewById(R.id.tvReferralName);
            dateView = (TextView)rowView.findViewById(R.id.tvReferralDate);
        }
    }

    @Override
    public Object getItem(int position) {
        return getReferral(position);
    }

    public ReferralListAdapter(Context context, List<Referral> referrals, Typeface nameTypeface, Typeface dateTypeface) {
        this.referrals = referrals;
        this.nameTypeface = nameTypeface;
        this.dateTypeface = dateTypeface;
        inflater = (LayoutInflater)LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return referrals.size();
    }

    public Referral getReferral(int position) {
        return referrals.get(position);
    }

    /**
     * Replaces the list reference rather than copying the entries, then redraws.
     */
    public void updateReferrals(ArrayList<Referral> referrals) {
        this.referrals = referrals;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        return 1;
    }
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReferralViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.referrallist_item, null);
            viewHolder = new ReferralViewHolder(convertView);
            // Typefaces are applied only when a row is first inflated, and recycled rows keep
            // them.
            viewHolder.nameView.setTypeface(nameTypeface);
            viewHolder.dateView.setTypeface(dateTypeface);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ReferralViewHolder) convertView.getTag();
        }

        Referral ref = referrals.get(position);
        if (viewHolder.nameView != null) {
            viewHolder.nameView.setText(this.displayName(ref));
        }
        if (viewHolder.dateView != null) {
            viewHolder.dateView.setText(this.formatRelativeDate(ref));
        }

        // load avatar when both avatar views exist:
        if (viewHolder.avatarView != null && viewHolder.avatarButton != null) {
            loadAvatar(viewHolder, ref);
        }
        return convertView;
    }

    private void loadAvatar(final ReferralViewHolder viewHolder, final Referral ref) {
        // show the placeholder while no stored avatar exists
        if (App.instance.getAuthClient().getImage(app.auth.ImageType.Avatar, ref.getPersonId()).getTitle() == null) {
            viewHolder.avatarView.setVisibility(View.VISIBLE);
            viewHolder.avatarButton.setVisibility(View.INVISIBLE);
        }
        // load the avatar and switch views depending on the result
        final ImageView avatarView = viewHolder.avatarView;
        final RoundImageButton avatarButton = viewHolder.avatarButton;
        // Loads into the round button. onLoaded shows the button and hides the placeholder, and
        // onFailed does the reverse.
        App.instance.getImageLoader().loadAvatarById(viewHolder.avatarButton, ref.getPersonId(), null, ref.getProfilePictureTag(), new LoadCallback() {
            @Override
            public void onLoaded() {
                avatarView.setVisibility(View.INVISIBLE);
                avatarButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailed() {
                avatarView.setVisibility(View.VISIBLE);
                avatarButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    private String formatRelativeDate(Referral ref) {
        String res = "";
        String refDateString = ref.getRegistrationDate();
        if ((refDateString != null) && (!refDateString.equals(""))) {
            // The string must match year-month-day hour:minute:second. A non-empty string in
            // another shape makes parseDateTime throw.
            DateTime refDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(refDateString);
            PsgrSessionParam sessionParams = App.instance.config.getSessionParam();
            DateTime sessionNowDate = new DateTime(sessionParams.getTimestamp());
            // A registration at or after the session time reads as just now, which also keeps the
            // Interval below from ending before its start.
            if (!refDate.isBefore(sessionNowDate))
                return App.instance.getString(R.string.just_now);
            Duration d = new Interval(refDate, sessionNowDate).toDuration();
            if (d != null) {
                // Under one full day the text is whole hours if there is at least one, else
                // minutes if there are more than ten, else just now. For example 90 minutes gives
                // "1 " plus the hours-ago text, and 7 minutes gives just now. From one day on, the
                // text is the day and month name, such as "5 Марта", with the year appended only
                // when it differs from the session year.
                if (d.getStandardDays() == 0) {
                    // check if we got <24h
                    if (d.getStandardHours() > 0)
                        return res.concat(d.getStandardHours() + " " + App.instance.getString(R.string.hours_ago));
                    // check if we got large number of minutes
                    else if (d.getStandardMinutes() > 10)
                        return res.concat(d.getStandardMinutes() + " " + App.instance.getString(R.string.minutes_ago));
                    else
                        return App.instance.getString(R.string.just_now);
                } else {
                    // we got 24h+
                    res = res.concat(refDate.getDayOfMonth() + " " + monthNames[refDate.getMonthOfYear() - 1]);
                    // append the extra date part when it differs from the session date
                    if (refDate.getYear() != sessionNowDate.getYear())
                        res = res.concat(" " + String.valueOf(refDate.getYear()));
                }
            }
        }
        // Stays empty when the registration date is null or blank.
        return res;
    }

    private String displayName(Referral ref) {
        String name = ref.getFirstName();
        String surname = ref.getLastName();
        // Both names must be non-empty to be used. Otherwise a non-empty phone other than the
        // literal "UNDEFINED" is shown, and failing that the anonymous-user string.
        if (name != null && !name.equals("") && surname != null && !surname.equals(""))
            return name + " " + surname;
        else if (ref.getPhone() != null && !ref.getPhone().equals("") && !ref.getPhone().equals("UNDEFINED"))
            return ref.getPhone();
        else
            return App.instance.getString(R.string.anonymous_user);
    }
}

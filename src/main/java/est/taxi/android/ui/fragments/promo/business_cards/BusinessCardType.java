package est.taxi.android.ui.fragments.promo.business_cards;

/**
 * For whom a business card with the referral code is made.
 */
public enum BusinessCardType {
    PASSENGER("Визитка для пассажира"),
    DRIVER("Визитка для водителя");

    private final String title;

    BusinessCardType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

/*
 * Models one passenger address: street, house, porch, flat, comments, settlement, coordinates, and
 * a type that picks its icon. onChanged copies the JSON keys into fields. Most setters update both
 * the field and the JSON, so copy(), which goes through the JSON text, sees the change. The
 * display helpers build titles and subtitles from street, house, name, info and settlement.
 * toOrderAddress turns the address into a PsgrOrderAddress for an order.
 */
package est.taxi.android.json;

import android.location.Location;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.R;

import org.json.JSONObject;

public class PsgrAddr extends SMapJSON {
    /**
     * Stays -1 only until the first load of non-empty JSON, because onChanged uses 0 when "t" is
     * missing.
     */
    private int type = -1;
    private long id = -1;
    private long quickAddressGroupId = -1;
    private long streetId = -1;
    private String name;
    private String street;
    private String house;
    private String porch;
    private String flat;
    /**
     * 11 is also the fallback onChanged uses when "flat-type" is absent.
     */
    private int flatType = 11;
    private String info;
    private String settlementName = "";

    private double latitude;
    private double longitude;
    /**
     * Set to -1 when "show-addr" is missing from loaded JSON.
     */
    private int showAddr;

    public PsgrAddr() {
        // Starts from a null string, which leaves the model empty and all fields at their initial
        // values.
        this.loadFromString((String) null);
    }

    public PsgrAddr(String jsonString) {
        this.loadFromString(jsonString);
    }

    public PsgrAddr(JSONObject jsonObj) {
        this.setJson(jsonObj);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrAddr();
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (this.isEmpty()) return;

        type = getInt("t", 0);
        id = getLong("id", -1);
        quickAddressGroupId = getLong("quick-address-group-id", -1);
        streetId = getLong("street-id", -1);
        name = optString("name");
        street = optString("street");
        house = optString("house");
        porch = optString("porch");
        flat = optString("flat");
        info = optString("info");
        latitude = getDouble("lat", 0d);
        longitude = getDouble("long", 0d);
        showAddr = getInt("show-addr", -1);
        settlementName = optString("settlement-name");
        flatType = getInt("flat-type", 11);
    }

    /**
     * Returns null rather than a Location at 0,0 when hasCoordinates() is false.
     */
    public Location getLocation(){
        if(hasCoordinates()){
            Location result = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");
            result.setLatitude(latitude);
            result.setLongitude(longitude);
            return result;
        }
        return null;
    }

    public boolean hasCoordinates(){
        // Either coordinate equal to exactly 0 counts as no coordinates.
        return latitude != 0 && longitude != 0;
    }

    public int getQuickAddressIcon(boolean isSelected){
        // The group id is cast to int. Groups 1 to 20 each have a plain icon and a selected icon
        // ending in "a", and every other id, including the unset -1, gets the default icon
        // whatever the selection.
        switch ((int) quickAddressGroupId) {
            case 1:
                return isSelected ? R.drawable.q1a : R.drawable.q1;
            case 2:
                return isSelected ? R.drawable.q2a : R.drawable.q2;
            case 3:
                return isSelected ? R.drawable.q3a : R.drawable.q3;
            case 4:
                return isSelected ? R.drawable.q4a : R.drawable.q4;
            case 5:
                return isSelected ? R.drawable.q5a : R.drawable.q5;
            case 6:
                return isSelected ? R.drawable.q6a : R.drawable.q6;
            case 7:
                return isSelected ? R.drawable.q7a : R.drawable.q7;
            case 8:
                return isSelected ? R.drawable.q8a : R.drawable.q8;
            case 9:
                return isSelected ? R.drawable.q9a : R.drawable.q9;
            case 10:
                return isSelected ? R.drawable.q10a : R.drawable.q10;
            case 11:
                return isSelected ? R.drawable.q11a : R.drawable.q11;
            case 12:
                return isSelected ? R.drawable.q12a : R.drawable.q12;
            case 13:
                return isSelected ? R.drawable.q13a : R.drawable.q13;
            case 14:
                return isSelected ? R.drawable.q14a : R.drawable.q14;
            case 15:
                return isSelected ? R.drawable.q15a : R.drawable.q15;
            case 16:
                return isSelected ? R.drawable.q16a : R.drawable.q16;
            case 17:
                return isSelected ? R.drawable.q17a : R.drawable.q17;
            case 18:
                return isSelected ? R.drawable.q18a : R.drawable.q18;
            case 19:
                return isSelected ? R.drawable.q19a : R.drawable.q19;
            case 20:
                return isSelected ? R.drawable.q20a : R.drawable.q20;
            default:
                return R.drawable.ic_quick_address_default;
        }
    }

    public int getTypeIcon(boolean isSelected){
        // Type 0 and unknown types return 0, meaning no icon. Type 2 uses the quick-address group
        // icon, and types 3 and 4 share the street-sign icon.
        switch (type) {
            case 0:
                return 0;
            case 1:
                return R.drawable.ic_car_small_grey;
            case 2:
                return getQuickAddressIcon(isSelected);
            case 3:
            case 4:
                return R.drawable.ic_street_sign;
            case 5:
                return R.drawable.ic_address_house;
            default:
                return 0;
        }
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public long getQuickAddressGroupId() {
        return quickAddressGroupId;
    }

    public String getAddressName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getPorch() {
        return porch;
    }

    public String getFlat() {
        return flat;
    }

    public String getInfo() {
        return info;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getShowAddr() {
        return showAddr;
    }

    /**
     * Changes only the field, not the JSON, so copy() and any reload from JSON bring back the JSON
     * value.
     */
    public void setQuickAddressGroupId(long quickAddressGroupId) {
        this.quickAddressGroupId = quickAddressGroupId;
    }

    /**
     * Like setQuickAddressGroupId, this writes only the field, never the JSON.
     */
    public void setStreetId(long streetId) {
        this.streetId = streetId;
    }

    public void setType(int type) {
        this.type = type;
        putValue("t", type);
    }

    /**
     * Also replaces the name with the street and resets the type to 0, so the address loses its
     * icon.
     */
    public void setStreet(String street) {
        this.street = street;
        putValue("street", street);
        this.setName(street);
        setType(0);
    }

    /**
     * Appends to the current name, so the order matters: setStreet("Lenina") and then
     * setHouse("5") gives the name "Lenina 5".
     */
    public void setHouse(String house) {
        this.house = house;
        putValue("house", house);
        this.setName(this.getAddressName() + " " +house);
        setType(0);
    }

    public void setPorch(String porch) {
        this.porch = porch;
        putValue("porch", porch);
    }

    public void setFlat(String flat) {
        this.flat = flat;
        putValue("flat", flat);
    }

    public void setInfo(String info) {
        this.info = info;
        putValue("info", info);
    }

    public void setSettlementName(String settlementName) {
        this.settlementName = settlementName;
        putValue("settlement-name", settlementName);
    }

    /**
     * Trims each part and joins them with one space: street " Lenina " with house "5" gives
     * "Lenina 5", house alone gives "5", and neither gives "".
     */
    public String getStreetAndHouse() {
        String fullname = "";
        if (getStreet() != null && !getStreet().equals(""))
            fullname = fullname + getStreet().trim();
        if (getHouse() != null && !getHouse().equals("")) {
            if (fullname.length() == 0)
                fullname = fullname + getHouse().trim();
            else {
                fullname = fullname + " " + getHouse().trim();
            }
        }
        return fullname.trim();
    }

    public String getDisplayAddress() {
        String s = getStreetAndHouse();
        // getStreetAndHouse never returns null, so the name is used only when street and house are
        // both empty.
        return s != null && s.length()!=0 ? s : getAddressName();
    }

    /**
     * Adds the settlement in brackets only when it is not blank and not already part of the name;
     * for example, name "Lenina 5" with settlement "Tver" gives "Lenina 5 (Tver)". A null name
     * gives "".
     */
    public String getDisplayName() {
        if (getAddressName() != null) {
            if (settlementName != null)
                if ((getAddressName() != null && !getAddressName().contains(settlementName))
                        && (settlementName.trim().length() > 0)) {
                    return getAddressName() + " (" + settlementName + ")";
                }
            return getAddressName();
        } else {
            return "";
        }
    }

    /**
     * A non-blank info wins. Otherwise street and house are shown, but only if the trimmed name
     * doesn't already contain them, and if neither applies the result is "".
     */
    public String getSubtitle() {
        if (getInfo() != null && getInfo().trim().length() > 0)
            return getInfo();
        else if ((getStreetAndHouse() != null && !getStreetAndHouse()
                .equals(""))
                && (getAddressName() != null && !getAddressName().trim()
                .contains(getStreetAndHouse().trim())))
            return getStreetAndHouse();
        else
            return "";
    }

    public void setId(long id) {
        this.id = id;
        putValue("id", id);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        putValue("long", longitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        putValue("lat", latitude);
    }

    public void setName(String name) {
        this.name = name;
        putValue("name", name);
    }

    /**
     * Sets the house field and key directly rather than through setHouse, because setHouse would
     * reset the type to 0 and wipe out the house type 5 set here. The house number is still
     * appended to the existing name.
     */
    public void setFromHouse(PsgrAddrHouse house) {
        setType(5);
        setId(house.getAddressId());
        this.house = house.getHouse();
        putValue("house", house.getHouse());
        setLatitude(house.getLatitude());
        setLongitude(house.getLongitude());
        setName(getAddressName() + " " + house.getHouse());
    }

    /**
     * Round-trips through the JSON text, so the clone shares no JSONObject with this address and
     * carries only what is stored in the JSON.
     */
    public PsgrAddr copy() {
        PsgrAddr clone = (PsgrAddr) this.createEmpty();
        clone.loadFromString(this.getJson().toString());
        return clone;
    }

    public int getFlatType() {
        return flatType;
    }

    public void setFlatType(int flatType) {
        this.flatType = flatType;
        putValue("flat-type", flatType);
    }

    /**
     * The type is always copied. The id is copied only when positive, and street and house only
     * when not blank, so unset values are left off the order address.
     */
    public PsgrOrderAddress toOrderAddress() {
        PsgrOrderAddress result = new PsgrOrderAddress();
        result.setAddressType(getType());
        if (getId() > 0) {
            result.setAddressId(getId());
        }
        if ((getStreet() != null) && (getStreet().trim().length() > 0)) {
            result.setStreet(getStreet());
        }
        if ((getHouse() != null) && (getHouse().trim().length() > 0)) {
            result.setBuilding(getHouse());
        }
        return result;
    }

    @Override
    public String getName() {
        return "psgr-addr";
    }
}

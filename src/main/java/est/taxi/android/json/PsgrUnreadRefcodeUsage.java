/*
 * Referral-code usage record. onChanged copies the code id, code, use date, success flag, welcome
 * bonus and its currency, person name and parent person id into fields, most of them through
 * nullable opt* reads.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class PsgrUnreadRefcodeUsage extends SMapJSON {

    private Long refcodeId;                 // id рефкода
    private String refcode;                 // рефкод
    private String useDate;
    private Integer isSuccess;
    private Double welcomeBonus;            // Бонус
    private String welcomeBonusCurrency;    // валюта бонуса
    private String personName;              // имя персоны, ввевшей код
    private Long parentPersonId;

    public PsgrUnreadRefcodeUsage(String rawData){
        loadFromString(rawData);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrUnreadRefcodeUsage(null);
    }

    @Override
    protected synchronized void onChanged() {
        super.onChanged();

        // An empty payload leaves the fields as they were, so on a fresh instance they stay null.
        if (isEmpty()) return;
        refcodeId = optLong("refcode-id");
        refcode = optString("refcode");
        useDate = optString("use-dt");
        // A missing "is-success" reads as -1 instead of null, unlike the opt* fields.
        isSuccess = getInt("is-success", -1);
        welcomeBonus = optDouble("welcome-bonus");
        welcomeBonusCurrency = optString("welcome-bonus-currency");
        personName = optString("person-name");
        parentPersonId = optLong("parent-person-id");
    }

    public Long getParentPersonId() {
        return parentPersonId;
    }

    public Long getRefcodeId() {
        return refcodeId;
    }

    public Integer getSuccess() {
        return isSuccess;
    }

    public Double getWelcomeBonus() {
        return welcomeBonus;
    }

    public String getPersonName() {
        return personName;
    }

    @Override
    public String getName() {
        return "unread-refcode-usage";
    }
}

package app.auth.Inner.Utils;

public class PhoneFormatter {

    private PhoneFormatter() {
    }

    // Groups the national part of a phone number (without the country code): "XXX XXX-XX-XX" or "XX XXX-XX-XX"
    public static String format(String nationalNumber, long countryId) {
        if (nationalNumber == null || !nationalNumber.matches("\\d{9,10}"))
            return nationalNumber;
        int code = nationalNumber.length() - 7;
        return nationalNumber.substring(0, code) + " " + nationalNumber.substring(code, code + 3) + "-"
                + nationalNumber.substring(code + 3, code + 5) + "-" + nationalNumber.substring(code + 5);
    }
}

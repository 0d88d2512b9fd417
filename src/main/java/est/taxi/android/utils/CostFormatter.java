/*
 * Turns amounts into strings in the selected currency. Whole values print with no decimals and
 * others are truncated to one decimal, with the currency code placed before or after the number as
 * its placement says. format and formatSigned wrap the result in a Spannable that marks the
 * currency text; formatNumber returns the plain string.
 */
package est.taxi.android.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import est.taxi.android.App;
import est.taxi.android.state.CurrencyInfo;

public class CostFormatter {

    public static Spannable format(String log, double value) {
        return formatSigned(log, value, false);
    }

    public static Spannable formatSigned(String log, double value, boolean signed) {
        String s;
        int fractionDigits;

        // For example, 12.0 prints as 12, and 12.75 prints as 12.7 because formatWithCurrency
        // truncates.
        if ((long) value == value) {
            fractionDigits = 0;
        } else {
            fractionDigits = 1;
        }
        s = formatWithCurrency(log, value, fractionDigits);
        // Only positive values gain a plus; negatives already carry a minus and zero stays bare.
        if (signed && value > 0) {
            s = "+" + s;
        }
        return applySmallSuffix(s);
    }

    public static String formatNumber(String log, double value) {
        String s;
        int fractionDigits;

        if ((long) value == value) {
            fractionDigits = 0;
        } else {
            fractionDigits = 1;
        }
        s = formatWithCurrency(log, value, fractionDigits);
        return s;
    }

    private static Spannable applySmallSuffix(String s) {
        Spannable spannable = new SpannableString(s);
        int start = -1;
        int end = -1;
        // The span runs from the first to the last character that is not a digit, sign, comma,
        // space or inner period, so in "12.7 abc" the range is 5 to 8. With text on both sides of
        // the number, the range covers the number too.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))
                    && s.charAt(i) != '+' && s.charAt(i) != '-'
                    && s.charAt(i) != ','
                    && (s.charAt(i) != '.' || i == s.length() - 1)
                    && !Character.isSpaceChar(s.charAt(i))) {
                if (i > start && start == -1) {
                    start = i;
                }
                end = i + 1;
            }
        }
        spannable.setSpan(new RelativeSizeSpan(1.0f), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static String formatWithCurrency(String log, double value, int fractionDigits) {

        CurrencyInfo currencyInfo;
        if (App.instance != null && App.instance.config != null
                && App.instance.config.getSelectedCurrency() != null) {
            currencyInfo = new CurrencyInfo(App.instance.config.getSelectedCurrency());
        } else {
            currencyInfo = new CurrencyInfo();
        }

        double newCost;
        // The int cast truncates toward zero, so -3.75 at one digit gives -3.7.
        if (fractionDigits == 0) {
            newCost = (int)value;
        } else {
            newCost = (double)((int)(value * 10)) / 10;
        }
        String ccySign = currencyInfo.code;
        // placement 0: currency sign before the number
        if (currencyInfo.placement == 0) {
            return ccySign
                    + " "
                    + toPlainString(newCost);
        } else {
            return toPlainString(newCost)
                    + " "
                    + ccySign;
        }
    }

    public static String toPlainString(Double value) {
        if(value==null)
            return "0";
        // Double.toString switches to E notation from 10^7, so 1.0E7 has no .0 suffix and is
        // returned as is; only a plain trailing .0 is removed.
        String result = Double.toString(value);
        if (result.length() < 3)
            return result;
        if (result.endsWith(".0")) {
            result = result.substring(0, result.length() - 2);
            return result;
        }
        return result;
    }

    public static String format2Decimals(Double value) {
        if(value == null)
            return "0.0";
        // %.2f follows the default locale, which may use a comma as decimal separator, so the
        // comma is turned into a period. 3.0 ends as 3, while 3.5 stays 3.50.
        String result = String.format("%.2f", value);
        result = result.replace(",", ".");
        if (result.length() < 3)
            return result;
        if (result.endsWith(".0")) {
            result = result.substring(0, result.length() - 2);
            return result;
        }
        if (result.endsWith(".00")) {
            result = result.substring(0, result.length() - 3);
            return result;
        }
        return result;
    }

}

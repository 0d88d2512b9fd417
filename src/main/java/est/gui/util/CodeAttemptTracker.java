package est.gui.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per phone number, how many confirmation codes were requested and when the last one was,
 * so the confirmation screens know when to offer a resend.
 */
public class CodeAttemptTracker {

    /**
     * lastMs stays 0 until the first addAttempt.
     */
    private static final class Attempts {
        int count;
        long lastMs;
    }

    private final Map<String, Attempts> phones = new HashMap<>();

    /** Starts tracking a phone number (kept as it is when already tracked). */
    public synchronized void savePhone(String phone) {
        // An existing entry is kept, so its count and time are not reset.
        if (!phones.containsKey(phone)) {
            phones.put(phone, new Attempts());
        }
    }

    /** Counts one more code request for the phone number, now. */
    public synchronized void addAttempt(String phone) {
        savePhone(phone);
        Attempts attempts = phones.get(phone);
        attempts.count++;
        attempts.lastMs = System.currentTimeMillis();
    }

    public synchronized int getAttemptCount(String phone) {
        Attempts attempts = phones.get(phone);
        return attempts == null ? 0 : attempts.count;
    }

    /** Seconds since the last code request for the phone number; Integer.MAX_VALUE when there was none. */
    public synchronized int getSecondsSinceAttempt(String phone) {
        Attempts attempts = phones.get(phone);
        // count 0 also means never requested, because savePhone alone makes an entry with lastMs
        // 0.
        if (attempts == null || attempts.count == 0) {
            return Integer.MAX_VALUE;
        }
        // Whole seconds, rounded down: 90500 ms gives 90. A clock set back gives a negative
        // result.
        return (int) ((System.currentTimeMillis() - attempts.lastMs) / 1000L);
    }
}

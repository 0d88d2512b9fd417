/*
 * Collects a result code, an optional text and a Bundle of extras. The int constructor marks the
 * result as code only, the two-argument one clears that flag, and both put methods return this so
 * calls can chain.
 */
package est.taxi.android.models;

import android.os.Bundle;

public class ArgsBuilder {
    public Bundle extras = new Bundle();
    public boolean codeOnly;
    public int code;
    public String text;

    public ArgsBuilder() {
    }

    public ArgsBuilder(int code) {
        this.code = code;
        codeOnly = true;
    }

    public ArgsBuilder(int code, String text) {
        this.code = code;
        codeOnly = false;
        this.text = text;
    }

    public ArgsBuilder putString(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public ArgsBuilder putInt(String key, int value) {
        extras.putInt(key, value);
        return this;
    }
}

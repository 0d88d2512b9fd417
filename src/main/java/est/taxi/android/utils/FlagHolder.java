package est.taxi.android.utils;

// A boolean that callbacks of one request can share
public class FlagHolder {
    private volatile boolean value;

    public FlagHolder(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}

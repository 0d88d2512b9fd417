package est.taxi.android.models;

public class Tariff {

    public String title;

    private int duration;

    public int price;

    public int distance;

    public int seats;

    public boolean express;

    public boolean visible = true;
    public boolean hidden = !visible;

    public int capacity;

    private boolean checked = false;

    private boolean enabled = true;

    public Tariff(String title, int duration, int price, int distance, int seats, boolean express, int capacity, boolean visible) {
        this.title = title;
        this.duration = duration;
        this.price = price;
        this.distance = distance;
        this.seats = seats;
        this.express = express;
        this.capacity = capacity;
        this.visible = visible;
        this.hidden = !visible;
    }

    public Tariff(String title, int duration, int price, int distance, int seats, int capacity) {
        this(title, duration, price, distance, seats, false, capacity, true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDuration() {
        return duration;
    }
}

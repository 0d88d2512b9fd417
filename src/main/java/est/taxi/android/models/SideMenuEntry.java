/*
 * Describes one row of the side menu: its title, three icon values, a header flag, a counter and
 * flags for visibility, checked state and enabled state.
 */
package est.taxi.android.models;

public class SideMenuEntry {

    public String title;

    /**
     * Identifies the entry; it is fixed at construction and exposed only through getCode.
     */
    private int code;

    public int iconSelector;

    public int icon;

    public int activeIcon;

    public boolean header;

    public boolean visible = true;
    /**
     * Always the inverse of visible as set at construction; changing one field later does not
     * update the other.
     */
    public boolean hidden = !visible;

    public int counter;

    private boolean checked = false;

    private boolean enabled = true;

    public SideMenuEntry(String title, int code, int iconSelector, int icon, int activeIcon, boolean header, int counter, boolean visible) {
        this.title = title;
        this.code = code;
        this.iconSelector = iconSelector;
        this.icon = icon;
        this.activeIcon = activeIcon;
        this.header = header;
        this.counter = counter;
        this.visible = visible;
        this.hidden = !visible;
    }

    public SideMenuEntry(String title, int code, int iconSelector, int icon, int activeIcon, int counter) {
        // Builds a visible, non-header entry.
        this(title, code, iconSelector, icon, activeIcon, false, counter, true);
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

    public int getCode() {
        return code;
    }
}

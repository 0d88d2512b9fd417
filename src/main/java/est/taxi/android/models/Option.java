/*
 * Describes a selectable choice with a label, a width and a height; only selected can change after
 * construction, through setSelected, while the other fields keep their constructor values.
 */
package est.taxi.android.models;

public class Option {

    private String label;

    private int width;

    private int height;

    private boolean selected;

    public Option(String label, int width, int height, boolean selected) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.selected = selected;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

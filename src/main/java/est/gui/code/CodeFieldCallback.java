package est.gui.code;

/**
 * The screen that owns a row of one-digit code fields (fields numbered from 1):
 * ConfirmCodeEditText calls it to step back to the previous field on delete.
 */
public interface CodeFieldCallback {

    void clearField(int position);

    /**
     * @param start true to put the cursor at the start of the field
     */
    void focusField(int position, boolean start);
}

/*
 * Reports whether copying a picked avatar into the cache succeeded or failed.
 */
package est.taxi.android.ui;

public interface RefreshListener
{
    void onSuccess();

    void onFailure();
}

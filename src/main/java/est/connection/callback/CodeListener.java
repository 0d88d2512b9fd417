/*
 * Callback that delivers a single integer error code to a listener.
 */
package est.connection.callback;

public interface CodeListener {
	void onCode(int errorCode);
}

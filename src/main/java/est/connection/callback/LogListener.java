/*
 * Sink for informational and warning log messages given as plain strings.
 */
package est.connection.callback;

public interface LogListener {
	void onInfo(String info);

	void onWarning(String warning);
}

package est.auth.request;

/**
 * Class with no fields; by default Gson can read any JSON object into it, ignoring every key.
 */
public class EmptyResponse {
}

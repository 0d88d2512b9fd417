package est.auth.request;

/**
 * Class with no fields; Gson turns an instance into an empty JSON object.
 */
public class EmptyPayload {
}

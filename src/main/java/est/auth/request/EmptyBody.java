package est.auth.request;

/**
 * Class with no fields, so Gson serializes an instance as an empty JSON object.
 */
public class EmptyBody {
}

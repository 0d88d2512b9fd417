package est.auth.request;

/**
 * Class with no fields and no behaviour.
 */
public class EmptyMarker {
}

package est.auth.Inner.model;

public class Placeholder {
}

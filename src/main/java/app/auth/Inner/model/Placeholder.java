/*
 * Declares an empty public class with no fields, methods or explicit constructors.
 */
package app.auth.Inner.model;

public class Placeholder {
}

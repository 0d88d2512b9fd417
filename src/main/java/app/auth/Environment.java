/*
 * Lists the three deployment targets a client can be built for.
 */
package app.auth;

public enum Environment {
    TEST,
    DEV,
    PROD
}

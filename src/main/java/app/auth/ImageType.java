/*
 * Names the image kinds that getImage and getImageUrl select by.
 */
package app.auth;

public enum ImageType {
    Avatar,
    CarFrontLeft,
    CarBackRight,
    CarFrontSeat,
    CarBackSeat
}

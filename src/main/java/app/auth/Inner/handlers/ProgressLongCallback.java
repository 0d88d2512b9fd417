/*
 * Receives progress as a long value, or an APIError on error.
 */
package app.auth.Inner.handlers;

import app.auth.Inner.model.APIError;

public interface ProgressLongCallback {

    void onProgress(long progress);

    void onError(APIError apiError);
}

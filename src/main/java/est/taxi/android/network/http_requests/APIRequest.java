/*
 * Describes an HTTP request as a prefix and a path, plus an optional query, body and header list.
 * The base returns null for all three optional parts, and subclasses override only the parts they
 * send.
 */
package est.taxi.android.network.http_requests;

import est.taxi.android.network.HttpEntityHelper;

import java.io.Serializable;
import java.util.List;

import org.apache.http.HttpEntity;

public abstract class APIRequest implements Serializable {
    protected abstract String getPrefix();

    protected abstract String getPath();

    public String getFullUrl() {
        // Prefix and path are joined with no separator, and the query is not included here.
        return getPrefix() + getPath();
    }

    public String getQuery() {
        return null;
    }


    public HttpEntity getEntity() {
        return null;
    }

    public List<HttpEntityHelper.KeyValuePair> getHeaders() {
        return null;
    }
}

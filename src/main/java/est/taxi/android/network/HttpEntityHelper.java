/*
 * Builds Apache HttpEntity request bodies encoded as UTF-8, either from form name/value pairs or
 * from a raw string, and defines a small immutable name/value pair. Neither factory method throws
 * on an encoding failure: each logs it under a fixed tag and returns null, so callers must handle
 * a null entity.
 */
package est.taxi.android.network;

import java.io.UnsupportedEncodingException;
import java.util.List;

import est.taxi.android.log.Logger;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;

public class HttpEntityHelper {

    public static class EntityFactory {
        public static HttpEntity createFormEntity(List<NameValuePair> data) {
            HttpEntity result = null;
            try {
                result = new UrlEncodedFormEntity(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logExceptionDetails("est_EstHTTPClient", "", e);
            }
            return result;
        }

        public static HttpEntity createStringEntity(String data) {
            HttpEntity result = null;
            try {
                result = new StringEntity(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logExceptionDetails("est_EstHTTPClient", "", e);
            }
            return result;
        }
    }

    /**
     * Both fields are final and set only in the constructor. The constructor accepts null for
     * either value without checking.
     */
    public static final class KeyValuePair {
        private final String name;
        private final String value;

        public KeyValuePair(String name, String value) {

            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}

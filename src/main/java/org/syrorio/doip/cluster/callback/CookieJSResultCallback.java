/*
 * Base for asynchronous result callbacks that carry a caller-supplied key-value map, read and
 * written by key. The map reference is stored, not copied, so changes are shared with its owner.
 */
package org.syrorio.doip.cluster.callback;

import java.util.Map;

public abstract class CookieJSResultCallback<T> implements AsyncJSResultCallback<T> {

    public CookieJSResultCallback(Map<String, Object> cookie) {
        this.cookie = cookie;
    }

    Map<String, Object> cookie = null;

    public void setCookie(String key, Object value) {
        this.cookie.put(key, value);
    }

    public Object getCookie(String key) {
        return this.cookie.get(key);
    }

}

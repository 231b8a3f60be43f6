/*
 * Bundles a size-bounded LRU map from string keys to objects with the context and a string
 * PackageUtils resolves for the "android" package.
 */
package app.cache;

import android.content.Context;
import android.util.LruCache;

import app.config.CacheConfig;
import app.util.PackageUtils;

public class ResourceCache {
    public LruCache<String, Object> cache;
    public Context context;
    public String systemName;

    public ResourceCache(Context context) {
        this.cache = new LruCache<>(CacheConfig.CACHE_SIZE);
        this.context = context;
        this.systemName = PackageUtils.getPackageString(context, "android");
    }
}

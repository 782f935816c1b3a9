/*
 * Adds nothing to ZzImageCache; the key creator goes straight to its constructor.
 */
package jp.co.dorrato.planet.common;

import jp.co.dorrato.zzlib.ZzImageCache;

public class PlanetImageCache extends ZzImageCache {

    public PlanetImageCache(ImageCacheKeyCreator cacheKeyCreator) {
        super(cacheKeyCreator);
    }

}

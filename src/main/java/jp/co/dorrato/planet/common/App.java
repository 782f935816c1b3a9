package jp.co.dorrato.planet.common;

import jp.co.dorrato.zzlib.ZzApp;
import jp.co.dorrato.zzlib.ZzImageCache;
import jp.co.dorrato.zzlib.util.StringUtil;

/**
 * The application. Its image cache keys on the whole URL, query included, so a "?tm=" suffix
 * fetches a new image.
 */
public class App extends ZzApp {

    public static App getInstance() {
        return (App) mApplication;
    }

    @Override
    protected ZzImageCache createImageCache() {
        return new PlanetImageCache(new ZzImageCache.ImageCacheKeyCreator() {
            @Override
            public String create(String url) {
                return StringUtil.md5(url);
            }
        });
    }
}

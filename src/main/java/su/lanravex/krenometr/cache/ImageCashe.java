package su.lanravex.krenometr.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Кеш изображений
 */

public class ImageCashe {
    LruCache<String, Bitmap> bitmapLruCache;
    private int cacheSize;

    {
        // получаем доступный объем кучи для приложения
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // уменьшыем размер кеша в 15 раз для нашего кеша изображений
        cacheSize = maxMemory / 15;
        // Capacity is in kilobytes: one fifteenth of the heap limit, e.g. a 262144 KB limit gives
        // 17476 KB.
        bitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size is in kilobytes to match the capacity unit. Integer division makes a
                // bitmap under 1 KB count as 0, so it never pushes anything out.
                return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public ImageCashe() {

    }

    public void addToCache(String imageKey, final Bitmap bitmap) {
        // An existing entry under the same key is removed before the new bitmap is stored.
        if (getBitmapFromMemCache(imageKey) != null) {
            removeFromCache(imageKey);
        }
        bitmapLruCache.put(imageKey, bitmap);
    }

    public void removeFromCache(final String imageKey) {
        bitmapLruCache.remove(imageKey);
    }

    /**
     * Очистить кеш для загружаемого изображения
     */

    public void freeForLoad(int requestedWidth, int requestedHeight) {
        // уменьшыем размер кеша на объем выделяемой памяти для картинки (4 байта на пиксель)
        bitmapLruCache.trimToSize(cacheSize - requestedWidth * requestedHeight * 4 / 1024);

    }

    public void clearCache() {
        bitmapLruCache.evictAll();
    }

    public Bitmap getBitmapFromMemCache(String imageKey) {
        return bitmapLruCache.get(imageKey);
    }

}

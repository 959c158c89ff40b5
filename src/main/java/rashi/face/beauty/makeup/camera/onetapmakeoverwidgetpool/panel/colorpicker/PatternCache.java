/*
 * Stores at most one pattern per SKU set id in a shared singleton and hands it back by id. Both
 * store and get run under one lock through runLocked, which wraps a Runnable in a Callable
 * returning null and passes anything thrown to Exceptions.propagate before rethrowing. store keeps
 * the first pattern seen for an id and ignores later ones, while get returns null for an unknown
 * id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import com.pf.common.utility.Exceptions;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;

public final class PatternCache {
    private final Lock lock = new ReentrantLock();
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private PatternCache() {
    }

    public static PatternCache getInstance() {
        return PatternCacheHolder.INSTANCE;
    }

    private static void runLocked(final Lock lock, final Runnable r) {
        runLocked(lock, () -> runVoid(r));
    }

    private static Void runVoid(final Runnable r) throws Exception {
        r.run();
        return null;
    }

    private static <T> T runLocked(final Lock lock, final Callable<T> callable) {
        try {
            lock.lock();
            return callable.call();
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        } finally {
            lock.unlock();
        }
    }

    public void store(SkuSetSupportedPattern skuSetSupportedPattern) {
        runLocked(lock, () -> storeIfAbsent(skuSetSupportedPattern));
    }

    private void storeIfAbsent(SkuSetSupportedPattern skuSetSupportedPattern) {
        if (!cache.containsKey(skuSetSupportedPattern.getSkuSetId())) {
            new SkuSetSupportedPattern.SkuSetSupportedPatternBuilder(skuSetSupportedPattern).build();
            cache.put(skuSetSupportedPattern.getSkuSetId(), skuSetSupportedPattern);
        }
    }

    private SkuSetSupportedPattern load(final String skuSetId) throws Exception {
        // The instanceof check also gives null for a value of any other type stored under the id.
        if (cache.containsKey(skuSetId) && cache.get(skuSetId) instanceof SkuSetSupportedPattern) {
            return (SkuSetSupportedPattern) cache.get(skuSetId);
        }
        return null;
    }

    public SkuSetSupportedPattern get(final String skuSetId) {
        return runLocked(lock, () -> load(skuSetId));
    }

    private static final class PatternCacheHolder {
        private static final PatternCache INSTANCE = new PatternCache();
    }
}

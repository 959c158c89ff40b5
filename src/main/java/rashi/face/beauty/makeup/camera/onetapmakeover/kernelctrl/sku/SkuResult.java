/*
 * Holds exactly one of a non-null value or a non-null error, so isPresent alone tells success from
 * failure.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Exceptions;

public final class SkuResult<V> {
    private final V value;
    private final Throwable error;

    SkuResult(V v) {
        this.value = Preconditions2.checkNotNull(v);
        this.error = null;
    }

    SkuResult(Throwable th) {
        this.error = Preconditions2.checkNotNull(th);
        this.value = null;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Without a value, the stored error is rethrown through Exceptions.propagate.
     */
    public V get() {
        if(!isPresent()){
            throw Exceptions.propagate(this.error);
        }
        return this.value;
    }

    /**
     * On a success this throws instead of returning null.
     */
    public Throwable getError() {
        if (this.error == null) {
            throw Exceptions.propagate(new IllegalStateException("Result doesn't contains error! Check isPresent first!"));
        }
        return this.error;
    }
}

/*
 * Wraps a call to SkuUnit2.handlePickResult as an RxJava Function, so it can be passed where
 * RxJava expects one. The constructor captures the owner, three shared AtomicReferences, the SKU
 * metadata, the template and the flag. apply casts each incoming value to Boolean and forwards it
 * along with all of them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import io.reactivex.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;

public final class SkuUnit2PickFunction implements Function {
    private final AtomicReference ref1;
    private final SkuMetadata sku;
    private final AtomicReference ref2;
    private final AtomicReference ref3;
    private final MakeupTemplate template;
    private final SkuUnit2 owner;
    private final boolean flag;

    public SkuUnit2PickFunction(
            SkuUnit2 owner,
            AtomicReference ref1,
            SkuMetadata sku,
            AtomicReference ref2,
            AtomicReference ref3,
            MakeupTemplate template,
            boolean flag
    ) {
        this.owner = owner;
        this.ref1 = ref1;
        this.sku = sku;
        this.ref2 = ref2;
        this.ref3 = ref3;
        this.template = template;
        this.flag = flag;
    }

    @Override
    public final Object apply(Object obj) {
        // A non-Boolean input fails here with ClassCastException, while a null passes through as a
        // null Boolean.
        return SkuUnit2.handlePickResult(this.owner, this.ref1, this.sku, this.ref2, this.ref3, this.template, this.flag, (Boolean) obj);
    }
}

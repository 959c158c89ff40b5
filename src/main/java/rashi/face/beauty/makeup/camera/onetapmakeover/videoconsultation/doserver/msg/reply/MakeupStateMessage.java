/*
 * Carries the camera's makeup state in both directions over the socket. createReply answers with
 * the ack of the request's own action and, for ENTER only, snapshots the current BeautyRegistry
 * state: either a look GUID or a list of per-mode items, plus optional skin-care brand and
 * product. apply does the reverse and writes a received look or item list, and skin-care info,
 * back into BeautyRegistry and LiveMakeupDataBuilder. The handled flag lets listeners mark the
 * message as consumed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply;

import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;

public class MakeupStateMessage extends BaseMessage {
    public String type;
    public String skuGuid;
    public String lookGuid;
    public ProductMessage.SkinCareInfo skinCare;

    /**
     * Per-mode items, used only when lookGuid is empty, both when building an ENTER reply and in
     * apply.
     */
    private List<InfoMessage.MakeupItem> makeups;

    /** Set once a listener has acted on this message (the ENTER ack locks the makeup state); never sent. */
    private transient boolean handled;

    public void markHandled() {
        handled = true;
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public BaseMessage createReply(int errorCode) {
        // Maps the request's action string to its enum so the reply can use the matching ack
        // value.
        MessageHelper.Action requestAction = MessageHelper.Action.fromValue(action);
        MakeupStateMessage reply = new MakeupStateMessage();
        reply.action = requestAction.ack;
        reply.type = type;
        reply.skuGuid = skuGuid;
        reply.errorCode = errorCode;
        // Defaults: for any action other than ENTER the reply has an empty look GUID, no items and
        // no skin care.
        reply.lookGuid = "";
        reply.makeups = Collections.emptyList();

        if (requestAction == MessageHelper.Action.ENTER) {
            Set<BeautyMode> modes = BeautyRegistry.getCurrent().getEnabledModes();
            YMKPrimitiveData.PrimitiveResult result = BeautyRegistry.getCurrent().getStyle();
            // A look with a GUID wins, so only the face ID is sent and the item list stays empty;
            // otherwise each enabled mode becomes an item.
            if (result != YMKPrimitiveData.PrimitiveResult.NONE && !TextUtils.isEmpty(result.getGuid())) {
                reply.lookGuid = BeautyRegistry.getCurrent().getFaceId();
            } else if (!modes.isEmpty()) {
                reply.makeups = new ArrayList<>();
                for (BeautyMode mode: modes) {
                    String patternGuid = BeautyRegistry.getCurrent().getPath(mode);
                    String skuItemGuid = BeautyRegistry.getCurrent().getName(mode);
                    // For pattern modes the pattern path is sent as the item GUID, which apply
                    // later stores back as the path.
                    if (SkuTemplateUtils.isPatternType(mode)) {
                        skuItemGuid = patternGuid;
                    }
                    String type = mode.getFeatureType().toString();
                    SkuMetadata skuMetadata = LiveMakeupDataBuilder.getSku(mode);
                    // Modes with no item GUID or no SKU in the live session are left out, so the
                    // list can be shorter than the set of enabled modes.
                    if (TextUtils.isEmpty(skuItemGuid) || skuMetadata == null) {
                        continue;
                    }

                    InfoMessage.MakeupItem makeup = new InfoMessage.MakeupItem();
                    makeup.patternGuid = patternGuid;
                    makeup.type = type;
                    makeup.skuItemGuid = skuItemGuid;
                    makeup.subtype = skuMetadata.getSubType();
                    makeup.skuGuid = skuMetadata.getSkuGuid();

                    reply.makeups.add(makeup);
                }
            }

            String prodId = BeautyRegistry.getCurrent().getSecondaryPath();
            String brandId = BeautyRegistry.getCurrent().getPrimaryPath();

            // Skin care is attached only when a product ID is set; the brand ID is copied even if
            // it is empty.
            if (!TextUtils.isEmpty(prodId)) {
                ProductMessage.SkinCareInfo skinCareInfo = new ProductMessage.SkinCareInfo();
                skinCareInfo.brandId = brandId;
                skinCareInfo.prodId = prodId;
                reply.skinCare = skinCareInfo;
            }
        }
        return reply;
    }

    public void apply() {
        // A look GUID takes precedence over items; either branch clears the live SKU session
        // before writing the new state.
        if (!TextUtils.isEmpty(lookGuid)) {
            LiveMakeupDataBuilder.clearSession();
            BeautyRegistry.getCurrent().setFaceId(lookGuid);
            BeautyRegistry.getCurrent().setFaceDetected(false);
        } else if (!CollectionUtils.isEmpty(makeups)) {
            LiveMakeupDataBuilder.clearSession();
            for (InfoMessage.MakeupItem item: makeups) {
                // Items missing either GUID are skipped without touching their mode.
                if (TextUtils.isEmpty(item.skuGuid) || TextUtils.isEmpty(item.skuItemGuid)) {
                    continue;
                }
                BeautyMode mode = BeautyMode.valueOfDeepLinkType(item.type);
                BeautyRegistry.getCurrent().enable(mode);

                SkuMetadata metadata = SkuManager.getInstance().getMetadata(item.skuGuid, true);
                LiveMakeupDataBuilder.putSku(mode, metadata);
                // Mirrors createReply: pattern modes store the item GUID as the path, other modes
                // store the pattern GUID as the path and the item GUID as the name.
                if (SkuTemplateUtils.isPatternType(mode)) {
                    BeautyRegistry.getCurrent().setPath(mode, item.skuItemGuid);
                } else {
                    BeautyRegistry.getCurrent().setPath(mode, item.patternGuid);
                    BeautyRegistry.getCurrent().setName(mode, item.skuItemGuid);
                }
            }
        }

        // Skin care is applied on its own, even when both the look and the item list are empty.
        if (skinCare != null && !TextUtils.isEmpty(skinCare.prodId)) {
            BeautyRegistry.getCurrent().setPaths(skinCare.brandId, skinCare.prodId);
        }
    }
}

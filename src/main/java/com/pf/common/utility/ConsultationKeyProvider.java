package com.pf.common.utility;

import android.text.TextUtils;

import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

/**
 * 현재 컨설테이션 브랜드에 맞는 키를 획득한다. 브랜드가 없으면 기본 키를 사용한다.
 */

public final class ConsultationKeyProvider {

    /**
     * With no current brand id the key is the plain locale name. Otherwise the brand id is parsed
     * as a locale and its locale name is the key.
     */
    public static String currentKey() {
        return TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandId()) ? LocaleNames.getLocaleName() : LocaleNames
                .getLocaleName(LocaleManager.parseLocale(ConsultationModeUnit.getCurrentBrandId()));
    }

}

/*
 * Checks that one CloudSettingsHolder.applySettings call, given a TextFields with every setting
 * built, fills the static state that requests and photo saving read: the URLs and plain fields of
 * ApiUrls, and the photo path of Cloud.
 */
package com.torletro.beautycircle.utility;

import static org.junit.Assert.assertEquals;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.TextFields;
import com.torletro.beautycircle.model.network.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsHolderTest {

    @Test
    public void initSettingsReachTheCloudRequests() {
        CloudSettingsHolder.applySettings(new TextFields.Builder()
                .setServerDomain("http://127.0.0.1:8080")
                .setHeDomain("127.0.0.1")
                .setSavePhotoPath("/sdcard/Download")
                .setVersion("1.0")
                .setMakeupVer("38.0")
                .setSkuFormatVer("4.0")
                .build());

        // The server domain is the prefix of each request URL. The service path after it comes
        // from ApiUrls itself, so these two URLs differ only in their last segment.
        assertEquals("http://127.0.0.1:8080/service/V2/skusByGuidMainBody", ApiUrls.getSkuUrl());
        assertEquals("http://127.0.0.1:8080/service/V2/idSystemData", ApiUrls.getIdSystemDataUrl());
        assertEquals("127.0.0.1", ApiUrls.heDomain);
        assertEquals("1.0", ApiUrls.version);
        assertEquals("38.0", ApiUrls.makeupVer);
        assertEquals("4.0", ApiUrls.skuFormatVer);
        assertEquals("/sdcard/Download", Cloud.sSavePhotoPath);
    }
}

/*
 * Creating an instance shows a short toast that cloud album backup storage is full, only while the
 * cloud album service runs with backup enabled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.torletro.beautycircle.service.CloudAlbumService;
import com.pf.common.PfCommon;
import com.pf.common.utility.Toasts;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class CloudAlbumStorageWarning {
    public CloudAlbumStorageWarning() {
        if (CloudAlbumService.isServiceRunning() && CloudAlbumService.isBackupEnabled()) {
            new Toasts.Builder().setShortDuration()
                    .setText(PfCommon.getContext().getResources().getText(R.string.cloud_album_back_up_storage_full))
                    .show();

        }
    }
}

package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

import com.pf.common.network.Converter;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.utility.HttpRequest;
import com.renvivel.model.Model;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.ApiUrls;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

/**
 * The ID system's data of a consultation: the payload of each id, asked for in one request and kept
 * as one file per id in the ID system data folder.
 */
public final class IdSystemDataHelper {
    private IdSystemDataHelper() {
    }

    /** Fetches the ids' payloads at the priority given and saves them; gives the files written. */
    public static Single<List<File>> query(final Collection<String> ids, NetworkTaskManager.TaskPriority priority) {
        return new RequestTask.RequestTaskBuilder<>(() -> createRequest(ids), new Converter<Cloud.GetIDSystemDataResponse>() {
            @Override
            public Cloud.GetIDSystemDataResponse convert(String result) {
                return Model.fromJson(Cloud.GetIDSystemDataResponse.class, result);
            }
        }).setPriority(priority)
                .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .map(IdSystemDataHelper::save);
    }

    /** Each id is its own "ids" field. */
    private static HttpRequest createRequest(Collection<String> ids) {
        HttpRequest request = new HttpRequest(ApiUrls.getIdSystemDataUrl());
        for (String id : ids) {
            request.addFormField("ids", id);
        }
        return request;
    }

    private static List<File> save(Cloud.GetIDSystemDataResponse response) throws IOException {
        List<File> files = new ArrayList<>();
        if (response == null || response.result == null) {
            return files;
        }
        File folder = new File(DownloadFolderHelper.getIdSystemDataFolder());
        for (Cloud.SystemDataResult data : response.result) {
            if (data.id == null || data.payload == null) {
                continue;
            }
            File file = new File(folder, data.id);
            FileUtils.writeStringToFile(file, data.payload, StandardCharsets.UTF_8);
            files.add(file);
        }
        return files;
    }
}

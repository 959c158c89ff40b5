/*
 * Downloads and installs the file archives of one sku. The pipeline builds three handlers: the
 * template content zip, the room image zip and the DFP zip. It runs each handler whose archive
 * exists and passes an MD5 check against that handler's file key. Every handler unzips into a
 * sibling "_temp" folder, renames it or copies it into the task folder, and then deletes both the
 * temp folder and the archive. The template handler then parses makeup_template.xml into the
 * database, and any failure is rethrown, which ends the pipeline loop early.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadTarget;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuDownloader.DownloadType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuDownloader.SkuDownloadTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;

final class SkuDownloadHandlers {

    // Runs the template, image zip and DFP zip handlers in that order.
    public static class SkuDownloadPipeline extends SkuDownloadBase{

        /**
         * Only the image and DFP tasks receive the ticket; the template task is built from
         * metadata alone.
         */
        private final String ticket;

        SkuDownloadPipeline(SkuMetadata metadata, String ticket){
            super(metadata);
            this.ticket = ticket;
        }

        @Override
        public void download() {

            // The order is template, then images, then DFP; a handler that throws stops the loop,
            // so later handlers in the array do not run.
            SkuDownloadHandler[] handlers = {
                    new TemplateDownloadHandler(getMetadata()),
                    new ImageZipDownloadHandler(getMetadata(), ticket),
                    new DfpZipDownloadHandler(getMetadata(), ticket)
            };

            for (SkuDownloadHandler handler: ImmutableList.copyOf(handlers)) {
                // A handler whose archive is absent or fails its MD5 check is skipped without any
                // error.
                if (handler.isCacheValid()){
                    handler.download();
                }
            }
        }
    }

    public static class SkuDownloadBase{
        SkuMetadata metadata;
        SkuDownloadBase(SkuMetadata metadata){
            this.metadata = metadata;
        }

        public SkuMetadata getMetadata()
        {
            return metadata;
        }

        /**
         * The base download does nothing; SkuDownloadPipeline supplies the real work.
         */
        public void download(){

        }
    }

    public interface SkuDownloadHandler {
        void download();
        String getFileKey();
        boolean isMissing();
        boolean isCacheValid();
        boolean hasSourceUri();
        boolean deleteCache();
    }

    // Unzips the downloaded archive into the task folder
    abstract static class AbstractDownloadHandler implements SkuDownloadHandler {
        /**
         * It serves both as the DownloadTarget returned by getDownloadItem and as the source of
         * the folder and archive paths.
         */
        final SkuDownloadTask downloadTask;

        AbstractDownloadHandler(SkuDownloadTask file){
            this.downloadTask = file;
        }

        @Override
        public void download() {
            File targetPath = new File(SkuDownloader.getTaskFolderPath(downloadTask));
            // The temp folder is the target path plus "_temp", a sibling of the target.
            File tempPath = new File(targetPath.getAbsolutePath() + "_temp");
            File zipFile = getArchiveFile();
            try {
                // Unzipping into the temp folder first means the target is changed only after the
                // whole archive has been extracted.
                UnzipHelper.unzipFile(zipFile, tempPath);
                if (!targetPath.exists()){
                    // Renaming fails if the target exists, so that case copies instead.
                    if(!tempPath.renameTo(targetPath)) {
                        throw new IOException("Can't rename src=\"" + tempPath + "\" to dst=\"" + targetPath + "\"");
                    }
                }else {
                    // The target already exists, so the temp contents are copied over it instead
                    // of renamed.
                    FileUtils2.copyFile(tempPath, targetPath);
                }
            }catch (Throwable e) {
                // Any Throwable, including the rename IOException, is rethrown through
                // Exceptions.propagate, so the caller sees the failure.
                throw Exceptions.propagate(e);
            } finally {
                // The temp folder and archive are deleted after success and after failure, so a
                // failed install needs the archive fetched again.
                FileUtils2.deleteRecursively(tempPath);
                FileUtils2.deleteRecursively(zipFile);
            }
        }

        @Override
        public boolean isCacheValid() {
            File imageZip = getArchiveFile();
            try
            {
                // Valid only if the archive exists and verifyMd5 accepts it against this handler's
                // file key.
                return imageZip.exists() && SkuDownloader.verifyMd5(getFileKey(), imageZip);
            }
            catch (Throwable e)
            {
                // An exception during the check deletes the archive, and the archive is reported
                // as invalid.
                FileUtils2.deleteRecursively(imageZip);
                return false;
            }
        }

        /**
         * Return true if the download folder is not found.
         */
        @Override
        public boolean isMissing() {
            File outPutFile = new File(DownloadFolderHelper.getDownloadFilePath(getDownloadItem()));
            return !outPutFile.exists();
        }

        @Override
        public boolean hasSourceUri() {
            // A null URI, or a URI with an empty path, gives false.
            URI uri = getDownloadItem().getUri();
            String path = (uri != null ? uri.getPath(): null);
            return !TextUtils.isEmpty(path);
        }

        @Override
        public boolean deleteCache() {
            File imageZip = getArchiveFile();
            // File.delete returns false when the archive is absent or cannot be deleted.
            return imageZip.delete();
        }

        DownloadTarget getDownloadItem()
        {
            return downloadTask;
        }

        File getArchiveFile() {
            return new File(SkuDownloader.getTaskFolderName(downloadTask));//temp.zip
        }
    }

    // get sku and convert xml to DB
    static class TemplateDownloadHandler extends AbstractDownloadHandler {

        TemplateDownloadHandler(SkuMetadata metadata) {
            super(new SkuDownloader.ContentZipTask(metadata));
        }

        @Override
        public void download() {
            // Unzipping comes first because the template is parsed from the same task folder
            // afterwards.
            super.download();

            File file = new File(SkuDownloader.getTaskFolderPath(downloadTask));
            // The folder path gets a trailing separator before the fixed file name
            // makeup_template.xml is parsed with source type SKU.
            TemplateUtils.ParseResult result =
                    PanelDataCenter.addMakeupTemplate(
                            file.getAbsolutePath() + File.separator,
                            "makeup_template.xml",
                            YMKPrimitiveData.SourceType.SKU, YMKDbTransaction.Source.ADD_SKU_TEMPLATE);
            // A parse error is logged with the task's file name and rethrown, which stops the
            // pipeline before the image and DFP handlers run.
            if( result.getError() != null ) {
                Log.e("SkuDownloadFileHandlers", "insertToDb got exception, sku GUID: " + downloadTask.getFileName(), result.getError());
                throw Exceptions.propagate(result.getError());
            }

        }

        @Override
        public boolean isMissing(){
            File download = new File(DownloadFolderHelper.getDownloadFilePath(getDownloadItem()));
            // Check if the folder and xml file exists.
            File tempFile = new File(download.getAbsolutePath() + File.separator, "makeup_template.xml");
            // Missing if either the folder or its makeup_template.xml is absent.
            return !tempFile.exists() || !download.exists();
        }


        @Override
        public String getFileKey() {
            // The content zip MD5 is the key isCacheValid checks this archive against.
            return downloadTask.getMetadata().getContentZipMd5();
        }
    }

    static class ImageZipDownloadHandler extends AbstractDownloadHandler {

        ImageZipDownloadHandler(SkuMetadata metadata, String ticket) {
            super(SkuDownloader.createTask(metadata, DownloadType.IMAGE_ZIP, ticket));
        }

        @Override
        public String getFileKey() {
            // Checked against the room images zip MD5 from the sku metadata.
            return downloadTask.getMetadata().getRoomImagesZipMd5();
        }
    }

    static class DfpZipDownloadHandler extends AbstractDownloadHandler {

        DfpZipDownloadHandler(SkuMetadata metadata, String ticket) {
            super(SkuDownloader.createTask(metadata, DownloadType.DFP_ZIP, ticket));
        }

        @Override
        public String getFileKey() {
            // Checked against the DFP images zip MD5 from the sku metadata.
            return downloadTask.getMetadata().getDfpImagesZipMd5();
        }
    }

}

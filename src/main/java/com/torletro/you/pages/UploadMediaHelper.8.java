package com.torletro.you.pages;
import android.util.Pair;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.StringUtils2;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

/**
 * Prepares media for upload (bytes, size, MD5) and opens PUT connections for it. Each prepare
 * method releases a permit that the matching connect step waits on, so a connection is only opened
 * after its data is ready.
 */
public class UploadMediaHelper {

	/**
	 * VIDEO_IMG is the video thumbnail; it shares the small-image connection fields with
	 * SMALL_IMG.
	 */
	public static enum MediaType{
		VOICE,
		VIDEO,
		BIG_IMG,
		SMALL_IMG,
        VIDEO_IMG,
	}

	/**
	 * Static, so it is shared by every instance; each prepared video with a callback overwrites it
	 * with twice its part count.
	 */
	private static int  	maxRetries 					= 2;

	private UploadUtils.UploadItemInfo originalImage				= null;
	private UploadUtils.UploadItemInfo thumbnailInfo			= null;
	private UploadUtils.UploadItemInfo voiceInfo = null;
	private UploadUtils.UploadItemInfo videoInfo = null;
	private UploadUtils.UploadListener externalCallback = null;

    private String serverUrl = null;
	private Date photoTimeout 					= null;
	private Date voiceTimeout 					= null;
	private Date videoTimeout 					= null;

	private String 			smallImageUrl 		= null;
	private ImageItem 		imageItem 			= null;
	private String mainFilePath = null;
	private String bigFilePath 		= null;

	private VideoItem 		videoItem = null;

    private MediaDescriptor doodleItem = null;

    private String locationSnapPath = null;
    
	private String photoId = null;
	private boolean hasPhoto;
	private boolean hasVideo;
	private boolean hasDoodle;
    private boolean hasLocationSnap;

	private HttpURLConnection voiceConnection;
	private DataOutputStream voiceOutput;
	private HttpURLConnection videoConnection;
	private DataOutputStream videoOutput;
	private HttpURLConnection smallImageConnection;
	private DataOutputStream smallImageOutput;
	private HttpURLConnection bigImageConnection;
	private DataOutputStream bigImageOutput;
    /**
     * Prepare gates: they start with no permit and are released once by the matching prepare
     * method, on success and failure alike.
     */
    final Semaphore   voiceSemaphore;
    final Semaphore   videoSemaphore;
    final Semaphore	smallImageSemaphore;
    /**
     * These are recreated with zero permits on each connect and released once connecting has
     * finished, whether or not a connection was made.
     */
    Semaphore   bigImageSemaphore;
    Semaphore   bigSemaphore;
    
    Semaphore   progressSemaphore;

    Semaphore   bigConnSync;

    Semaphore   bigImageCompleteSemaphore;

	/**
	 * Reads the video thumbnail into originalImage and describes the video file in videoInfo. It
	 * returns false on any failure, yet it always releases videoSemaphore, so waiting connect
	 * steps never block forever.
	 */
	public boolean prepareUploadMediaVideo() {
		UploadUtils.log("UploadMediaHelperV2", " [prepareUploadMediaVideo]: ==== start");

		boolean result								= false;

		try {
			// A null videoItem throws here; the exception is caught, the result stays false and
			// the gate is still released.
			mainFilePath = videoItem.getThumbnailPath();
			
			// photoId is used as the path of the video file itself; a null photoId throws inside
			// File and ends in the catch block.
			if(hasVideo && new File(photoId).exists() && new File(mainFilePath).exists())
			{
				if(originalImage == null)
				{
					originalImage						= new UploadUtils.UploadItemInfo();
				}
				
				Pair<Integer, Integer> imgSize = StringUtils2.getImageSize(mainFilePath);
                originalImage.width = imgSize.first;
                originalImage.height = imgSize.second;
                originalImage.displayName                = videoItem.getName();
                originalImage.fileName                   = videoItem.getName();
                originalImage.data                       = UploadUtils.readFileBytes(mainFilePath);
				originalImage.md5								= md5OfBytes(originalImage.data);


				if(videoInfo == null)
				{
					videoInfo									= new UploadUtils.UploadItemInfo();
				}

				// The video is not held in memory: data stays null and the file path, size and MD5
				// of the file are used instead. getPartCount relies on a non-empty filePath to
				// count parts.
				videoInfo.data                        = null;
				videoInfo.filePath                    = photoId;
                videoInfo.fileSize                    = new File(photoId).length();
                videoInfo.md5                         = md5OfFile(photoId);


				if (externalCallback != null) {
                    // For a 12,000,000-byte video: 3 parts, multipart true and maxRetries 6. A
                    // 5,242,880-byte file gives exactly 1 part, so no multipart.
                    externalCallback.partCount = getPartCount(MediaType.VIDEO, videoInfo);
					externalCallback.multipart = (externalCallback.partCount > 1);
                    // each part may be retried twice
                    maxRetries = (int) externalCallback.partCount * 2;
					if (externalCallback.multipart) {
                        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo] Enable Multipart size=" + externalCallback.partCount + " and Max retry count=" + maxRetries);
					}
				}

				videoInfo.displayName              		= videoItem!=null? videoItem.getName() : "";
				videoInfo.fileName                 		= videoItem!=null? videoItem.getName() : "";
				result											= true;
				
			} else {
                String reason = "error";
				// Only the first failing check is reported, so a missing video hides a missing
				// thumbnail.
				if (!new File(photoId).exists()) {
                    reason = String.format("[prepareUploadMediaVideo] Video path dose not exist!! (%s)", photoId);
                } else if (!new File(mainFilePath).exists()) {
                    reason = String.format("[prepareUploadMediaVideo] Video thumbnail path dose not exist!! (%s)", mainFilePath);
                } else if (!hasVideo) {
                    reason = "[prepareUploadMediaVideo] No video item";
                }
                UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo] Prepare upload video failed: " + reason);
			}
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVideo] Exception =", e.getMessage());
		}
		
		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== smfPrepareVideoSync.release(1) ==== ");
		videoSemaphore.release(1);

		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== done !!!!");
		return result;
	}

	/**
	 * Returns true when there is no photo to prepare, so absence counts as success. Returns false
	 * when obtaining the images fails or throws. smallImageSemaphore is released in every case.
	 */
	public boolean prepareUploadMediaPhoto() {
		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== start");

		boolean result								= false;

		try {
			
			if(hasPhoto && imageItem!=null)
			{
                String importId = String.valueOf(imageItem.getId());
                String originPath = imageItem.getPath();
        
                long startTime = System.currentTimeMillis();
                UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== enter");
                // The pair holds the main file path first and the big file path second.
                Pair<String, String> obtainResult = StringUtils2.obtainImages(importId, originPath,
                        -1, false);
                UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== leave (" + (System.currentTimeMillis() - startTime) + " ms)");
        if (obtainResult == null) {
            UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== obtain images fail !!!!");
        } else {
            this.mainFilePath = obtainResult.first;
            this.bigFilePath = obtainResult.second;

						if(originalImage == null)
						{
							originalImage					= new UploadUtils.UploadItemInfo();
						}

						Pair<Integer, Integer> imgSize = StringUtils2.getImageSize(mainFilePath);
						originalImage.width                    = imgSize.first;
						originalImage.height                   = imgSize.second;
                originalImage.displayName                = imageItem.getName();
                originalImage.fileName = new File(this.mainFilePath).getName();
                originalImage.data                   = UploadUtils.readFileBytes(mainFilePath);
						originalImage.md5								= md5OfBytes(originalImage.data);


						// thumbnailInfo is filled from the big file; the BIG_IMG connection takes
						// its content length from it.
						if(thumbnailInfo == null)
						{
							thumbnailInfo					= new UploadUtils.UploadItemInfo();
						}

						imgSize = StringUtils2.getImageSize(bigFilePath);
						thumbnailInfo.width                    = imgSize.first;
						thumbnailInfo.height                   = imgSize.second;
                    thumbnailInfo.displayName = imageItem.getName();
                    thumbnailInfo.fileName = new File(this.bigFilePath).getName();
                    thumbnailInfo.data = UploadUtils.readFileBytes(bigFilePath);
						thumbnailInfo.md5								= md5OfBytes(thumbnailInfo.data);
						result 											= true;
		        }
			} else {
                result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaPhoto] Exception =", e.getMessage());
		}
		
		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== smfPreparePhotoSync.release(1) ==== ");
		smallImageSemaphore.release(1);

		UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== done !!!!");
		return result;
	}

	/**
	 * Fills the same fields as the photo path from the doodle's two image files. Returns true when
	 * there is no doodle, and false when a photo is also present or reading fails.
	 */
	public boolean prepareUploadMediaDoodle() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== start");

		boolean result								= false;

		try {
			if(hasDoodle && doodleItem!=null)
			{
				boolean fumbleOps 							= false;
				
				// a doodle cannot be sent together with a photo
				if(hasPhoto){
                    UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== already had photo to upload, cannot upload doodle !!!!");
			        fumbleOps                               = false;
			    } else {
			        fumbleOps                               = true;
			    }

					// The image fields are filled even when a photo is present, replacing any
					// photo data; the false return is the only sign of the conflict.
					this.mainFilePath 				= doodleItem.smallImagePath;
					this.bigFilePath 				= doodleItem.bigImagePath;

					if(originalImage == null)
					{
						originalImage							= new UploadUtils.UploadItemInfo();
					}

					Pair<Integer, Integer> imgsize = StringUtils2.getImageSize(mainFilePath);
					originalImage.width                    = imgsize.first;
					originalImage.height                   = imgsize.second;
                    originalImage.displayName                = new File(this.mainFilePath).getName();
                    originalImage.fileName = originalImage.displayName;
                    originalImage.data = UploadUtils.readFileBytes(mainFilePath);
					originalImage.md5								= md5OfBytes(originalImage.data);

					if(thumbnailInfo == null)
					{
						thumbnailInfo							= new UploadUtils.UploadItemInfo();
					}

					imgsize = StringUtils2.getImageSize(bigFilePath);
					thumbnailInfo.width                    = imgsize.first;
					thumbnailInfo.height                   = imgsize.second;
                    thumbnailInfo.displayName                = new File(this.bigFilePath).getName();
                    thumbnailInfo.fileName = thumbnailInfo.displayName;
                    thumbnailInfo.data = UploadUtils.readFileBytes(bigFilePath);
					thumbnailInfo.md5								= md5OfBytes(thumbnailInfo.data);

				result 											= fumbleOps;
			} else {
                result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaDoodle] Exception =", e.getMessage());
		}

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== smfPreparePhotoSync.release(1) ==== ");
		smallImageSemaphore.release(1);

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== done !!!!");
		return result;
	}

    /**
     * Like the doodle path, but with a single image. Returns false when a photo is also present,
     * and it still releases smallImageSemaphore.
     */
    public boolean prepareUploadMediaLocationSnap() {
        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== start");

        boolean result = false;
        try {
            if (hasLocationSnap && locationSnapPath != null) {
                boolean handled = false;
                // a location snapshot cannot be sent together with a photo
                if (hasPhoto) {
                    UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== already had photo to upload, cannot upload Location snapshot image !!!!");
                    handled = false;
                } else {
                    handled = true;
                }

                this.mainFilePath = locationSnapPath;
                // There is no big image here: thumbnailInfo is cleared below, so a BIG_IMG
                // connection gets a content length of 0.
                this.bigFilePath = null;


                if (originalImage == null) {
                    originalImage = new UploadUtils.UploadItemInfo();
                }
                Pair<Integer, Integer> imgsize = StringUtils2.getImageSize(mainFilePath);
                originalImage.width = imgsize.first;
                originalImage.height = imgsize.second;
                originalImage.displayName = new File(this.mainFilePath).getName();
                originalImage.fileName = originalImage.displayName;

                originalImage.data = UploadUtils.readFileBytes(mainFilePath);
                originalImage.md5 = md5OfBytes(originalImage.data);
                thumbnailInfo = null;

                result = handled;
            } else {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap] Exception =", e.getMessage());
        }

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== smfPreparePhotoSync.release(1) ==== ");
        smallImageSemaphore.release(1);

        UploadUtils.log("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== done !!!!");
        return result;
    }

    /**
     * Waits for the matching prepare step and replaces the connection stored for the type. Returns
     * true only when a connection and stream were obtained.
     */
    private boolean buildConnection2(String uploadURL, MediaType type) {
        UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== start");

        HttpURLConnection sps = null;
        DataOutputStream mediaOutput = null;
        int contentLength = 0;

        boolean result = false;


        if (type == MediaType.VOICE) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== voice (uploadURL = [" + uploadURL + "])");

            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
                // Acquiring and then releasing at once makes the permit a gate: every later waiter
                // on the same semaphore (VIDEO and VIDEO_IMG, SMALL_IMG and BIG_IMG) also passes.
                // Without the release, the second one would block forever.
                voiceSemaphore.acquire(1);
                voiceSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== fail !!!! ");
                return false;
            }

            // Made before connecting so a waiter started now blocks until the release below.
            bigImageSemaphore = new Semaphore(0, true);
            sps = voiceConnection;
            mediaOutput = voiceOutput;
            contentLength = (voiceInfo!=null && voiceInfo.data!=null)? voiceInfo.data.length : 0;
        } else if (type == MediaType.VIDEO) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== small (uploadURL = [" + uploadURL + "])");
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return false;
            }
            bigSemaphore = new Semaphore(0, true);
            sps = videoConnection;
            mediaOutput = videoOutput;

            // Assumes the file size fits in an int, since the fixed streaming length is narrowed
            // here. videoInfo must have been set by a successful prepareUploadMediaVideo.
            contentLength = (int) videoInfo.fileSize;

        } else if (type == MediaType.VIDEO_IMG) {
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return false;
            }

            bigImageCompleteSemaphore = new Semaphore(0, true);
            sps = smallImageConnection;
            mediaOutput = smallImageOutput;
            // originalImage and its data must be non-null here; unlike the other branches, this
            // one is not checked.
            contentLength = originalImage.data.length;
        } else if (type == MediaType.SMALL_IMG) {
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== enter ");
                smallImageSemaphore.acquire(1);
                smallImageSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== fail !!!! ");
                return false;
            }

            progressSemaphore = new Semaphore(0, true);
            sps = smallImageConnection;
            mediaOutput = smallImageOutput;
            contentLength = originalImage!=null && originalImage.data!=null? originalImage.data.length : 0;

        } else if (type == MediaType.BIG_IMG) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== big (uploadURL = [" + uploadURL + "])");

            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== enter ");
                smallImageSemaphore.acquire(1);
                smallImageSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
            } catch (InterruptedException e) {
                e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== fail !!!! ");
                return false;
            }

            bigConnSync = new Semaphore(0, true);
            sps = bigImageConnection;
            mediaOutput = bigImageOutput;
            contentLength = thumbnailInfo!=null && thumbnailInfo.data!=null? thumbnailInfo.data.length : 0;
        }

		// drop any previous connection before opening a new one
		try {
			// Closing and disconnecting the previous pair first keeps two connections from
			// existing for one slot. Errors here are only logged, so the reconnect still goes
			// ahead.
			if(mediaOutput != null)
			{
                mediaOutput.close();
			}
			
			if(sps != null)
			{
				sps.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildConnection] Exception =", e.getMessage());
		}

		// up to three connection attempts
		Pair<HttpURLConnection, DataOutputStream> res = tryConnect2(uploadURL, contentLength);
		// Up to three immediate attempts, with no delay between them.
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 1 ##### ");
            res = tryConnect2(uploadURL, contentLength);
		}
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 2 ##### ");
            res = tryConnect2(uploadURL, contentLength);
		}
		
        if (type == MediaType.VOICE) {
			// On failure the field keeps the old, already disconnected pair, so readers must check
			// the return value rather than the field.
			if (res != null) {
				voiceConnection = res.first;
                voiceOutput = res.second;
			} 
			
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVoiceSync.release(1) ==== ");
			// Released even when connecting failed, so the waiting side is always woken.
			bigImageSemaphore.release(1);
        } else if (type == MediaType.VIDEO) {
			if (res != null) {
				videoConnection = res.first;
                videoOutput = res.second;
			} 			

            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoSync.release(1) ==== ");
			bigSemaphore.release(1);	
        } else if (type == MediaType.VIDEO_IMG) {
            if (res != null) {
                smallImageConnection = res.first;
                smallImageOutput = res.second;
            }

            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoImgSync.release(1) ==== ");
            bigImageCompleteSemaphore.release(1);
		} else if (type == MediaType.SMALL_IMG) {
			if (res != null) {
				smallImageConnection = res.first;
                smallImageOutput = res.second;
			} 
			
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnSmallSync.release(1) ==== ");
			progressSemaphore.release(1);
		} else if (type == MediaType.BIG_IMG) {
			if (res != null) {
				bigImageConnection = res.first;
                bigImageOutput = res.second;
			} 
			
            UploadUtils.log("UploadMediaHelperV2", "[buildConnection]: ==== smfConnBigSync.release(1) ==== ");
			bigConnSync.release(1);
		}
		
        UploadUtils.log("UploadMediaHelperV2", "[buildConnection] ======== done !!");
		if (res != null) {
			return true;
		}
        return result;
	}
	
	/**
	 * Reconnects one part of a multipart video and stores the new pair on that part. Any type
	 * other than VIDEO leaves the URL empty, so every attempt fails and false is returned.
	 */
	private boolean buildSinglePartConnection(MediaType type, int idx) {
        UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection] ======== start(index=" + idx + ")");

        HttpURLConnection sps = null;
        DataOutputStream mediaOutput = null;
        int contentLength = 0;
        UploadUtils.UploadListener.UploadChunk chunk = null;
        String uploadURL = "";
        boolean result = true;

        if (type == MediaType.VIDEO) {
            // externalCallback must be non-null here; a missing part returns false before waiting
            // on the prepare gate.
            chunk = externalCallback.getPart(idx);
            if (chunk == null) {
                return false;
            }
            uploadURL = chunk.url;
            try {
                UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
				videoSemaphore.acquire(1);
				videoSemaphore.release(1);
                UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
			} catch (InterruptedException e) {
				e.printStackTrace();
                UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
				return false;
			}
            sps = chunk.connection;
            mediaOutput = chunk.outputStream;
            contentLength = (int) chunk.size;
        }


		try {
            if (mediaOutput != null) {
                mediaOutput.close();
			}
			
			if(sps != null)
			{
				sps.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildSinglePartConnection] Exception =", e.getMessage());
		}

        Pair<HttpURLConnection, DataOutputStream> res = tryConnect2(uploadURL, contentLength);
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 1 ##### ");
            res = tryConnect2(uploadURL, contentLength);
		}
		if (res == null) {
            UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 2 ##### ");
            res = tryConnect2(uploadURL, contentLength);
		}


        if (res != null) {
            if (type == MediaType.VIDEO) {
				chunk.connection = res.first;
                chunk.outputStream = res.second;
            }
        } else {
            UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection] Error!!! result==null");
		}

        result = res != null;

        UploadUtils.log("UploadMediaHelperV2", "[buildSinglePartConnection] ======== done !!");
        return result;
	}

    /**
     * Opens a PUT connection with a fixed body length and returns it with its output stream, or
     * null on any failure.
     */
    private Pair<HttpURLConnection, DataOutputStream> tryConnect2(String uploadURL, int contentLength) {
        UploadUtils.log("UploadMediaHelperV2", "[tryConnect] ======== start");

        Pair<HttpURLConnection, DataOutputStream> result = null;

        DataOutputStream stream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(uploadURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            UploadUtils.log("UploadMediaHelperV2", "[tryConnect] Use Default HttpURLConnection");

			urlConnection.setReadTimeout(30 * 1000);
			urlConnection.setConnectTimeout(30 * 1000);

            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("User-Agent", "");
            urlConnection.setRequestProperty("Content-Type", "");
            // Each connection is closed after use instead of being kept for reuse, so every retry
            // opens a fresh one.
            urlConnection.setRequestProperty("Connection", "close");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Exactly contentLength bytes must be written to the stream; writing more or fewer
            // bytes makes the request fail.
            urlConnection.setFixedLengthStreamingMode(contentLength);

            // Asking for the output stream opens the connection, so connect and TLS errors surface
            // here and are caught below.
            stream = new DataOutputStream(urlConnection.getOutputStream());
        } catch (SocketException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SocketException =", e.getMessage());
        } catch (EOFException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] EOFException =", e.getMessage());
        } catch (SSLException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SSLException =", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] IOException =", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] Exception =", e.getMessage());
        }

        if (stream != null && urlConnection != null) {
            result = Pair.create(urlConnection, stream);
        }
        return result;
    }

    /**
     * Returns 1 when there is no item, or no data and no file path. Other types always count as
     * one part.
     */
    private long getPartCount(MediaType type, UploadUtils.UploadItemInfo uploadItemInfo) {
        if (uploadItemInfo == null) {
            return 1;
        }
        if (uploadItemInfo.data == null && (uploadItemInfo.filePath == null || uploadItemInfo.filePath.isEmpty())) {
            return 1;
        }

        final long fileSize = uploadItemInfo.fileSize;
        long partCount = 1;
        // Videos are split into parts of 5 MiB (5,242,880 bytes), rounded up. An empty file gives
        // 0 parts, which counts as not multipart.
        if (type == MediaType.VIDEO) {
            // videos are sent in parts of 5 MiB
            partCount = (long) Math.ceil(fileSize / 5.24288E06);
        }
        return partCount;
    }
}

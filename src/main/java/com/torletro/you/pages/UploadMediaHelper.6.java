package com.torletro.you.pages;

import android.util.Log;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.UserSession;
import com.pf.common.utility.StringUtils2;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {
       
    private final static String TAG = "UploadMediaHelperV2";
    private UploadListener listener = null;
    
    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigImageCompleteSemaphore;
    Semaphore synchronizer;
    /**
     * The chunk size for multipart video parts is 5 MiB, which is 5,242,880 bytes.
     */
    private final static int CONSTANT_CHUNK_SIZE = 5 * 1024 * 1024;
    
	private UploadUtils.UploadItemInfo originalImage = null;
	private UploadUtils.UploadItemInfo thumbnailInfo = null;
	private UploadUtils.UploadItemInfo voiceInfo = null;
    private UploadUtils.UploadItemInfo videoInfo = null;
    private String videoThumbPath = null;
    private String bigImagePath2 = null;
	private String voicePath = null;	
    private UploadUtils.MultipartInfo externalCallback = null;
	
	private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
	private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;
	
	private String voiceDuration = null;	    
    private String videoDuration = null;
	
	private String photoComplete = null;
	private String serverUrl = null;		
	private String bigImagePath3 = null;
		
	private Date photoTimeout = null;
	private Date voiceTimeout = null;
    private Date videoTimeout = null;
	
	private String smallImageUrl = null;
	private String bigImageUrl = null;		
	private String voiceMd5 = null;
	
	private String videoUrl = null;
	
	private String bigImagePath = null;
	private boolean hasPhoto;
	private ImageItem imageItem = null;
	private String mainFilePath = null;
	private String bigFilePath= null;
    private String coverPath= null;
    private VideoItem videoItem = null;
	
	private boolean hasDoodle;
    private boolean hasLocationSnap;
    private MediaDescriptor doodleItem = null;
    private String locationSnapPath = null;
	
    private boolean hasMessage;
    
	private String photoId = null;
	private String albumId = null;		
		
	private MediaRecord database = null;
	private MediaRecord bigImageRecord = null;
    private MediaRecord videoRecord = null;

	private FriendsManager friendsClient = new FriendsManager(1);	
	

	private boolean bigImageNotified;	
	
	private boolean fileNotified;	
	private final Object completionLock;  
		
	private final Object messageLock;  
	
	private FailReason failReason;
	
	public enum MediaType
	{
		VOICE,	VIDEO, BIG_IMG, SMALL_IMG, VIDEO_IMG;
	}
	
	/**
	 * FAIL_NONE is set whenever a completion step succeeds.
	 */
	public enum FailReason
	{
		FAIL_NONE, FAIL_VOICE_UPLOAD, FAIL_VOICE_COMPLETE, FAIL_VIDEO_UPLOAD, FAIL_VIDEO_COMPLETE,
		FAIL_SMALL_UPLOAD, FAIL_SMALL_COMPLETE, FAIL_BIG_UPLOAD, FAIL_BIG_UPDATE, FAIL_BIG_COMPLETE;
	}	 
    
	/**
	 * Step 1 sends the uploadMedia request for a photo, doodle or location snap. When the response
	 * parses, it starts the image transfers on separate threads.
	 */
	private UploadUtils.UploadResultType uploadPhoto_step1() 
	{				
	    UploadUtils.log("Upload Performance", "P1.1 UploadMediaHelper.uploadPhoto_step1(); ======== start");
	    UploadUtils.log(TAG, "[uploadPhoto_step1]: Reason ="+failReason+" Video = " + videoResult+" Voice = "+voiceResult+" Photo = "+photoStatus+" Video = "+videoResult);
	    UploadUtils.log(TAG, "[uploadPhoto_step1]: ==== (Photo) STEP-1 start");				
				
	    // photoStatus starts as failed and becomes STEP_1_SUCCESS only in the response callback
	    // after a successful parse.
	    photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;	 
		
	    if (checkToAbort()) return UploadUtils.UploadResultType.STEP_1_FAIL;
				 	    
	    // With nothing to upload, no request is sent, and STEP_1_FAIL is returned.
	    if(hasPhoto == false && hasDoodle == false && hasLocationSnap == false)
	    {
	        UploadUtils.log(TAG, "[uploadPhoto_step1]: ==== (Photo) STEP-1 done ===== no photo or doodle or location snap");				
            return UploadUtils.UploadResultType.STEP_1_FAIL;
	    }
			
		String token = UserSession.getInstance().getToken();
		// The order of precedence is photo, then doodle, then location snap. A location snap is
		// sent with mediaType "Photo", and its name is the snap file's name.
		String mediaType = (hasPhoto)?"Photo":(hasDoodle)?"Doodle":(hasLocationSnap)?"Photo":null;
		String mediaName =  (hasPhoto)?imageItem.getName():(hasDoodle)?"Doodle":(hasLocationSnap)?new File(locationSnapPath).getName():null;
		List<RequestParam> p = new ArrayList<RequestParam>();
		p.add(new RequestParam("token", token));
		p.add(new RequestParam("albumId", albumId));			 
		p.add(new RequestParam("mediaType", mediaType));
		p.add(new RequestParam("mediaName", mediaName));
						
		photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
						
		UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== start "); 
		boolean isInWaitingQueue = friendsClient.sendRequest("media", "uploadMedia", p, new FriendsManager.FormResponseListener() {
								    
		    @Override
		    public void onResponse(String subAction, String requestAction, String statusCode, String jsonStr) 
		    {			         
		        if (statusCode == null) 
		        {
		            UploadUtils.log(TAG, "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode == null");
		        } 
		        else if (statusCode.equals("200")) 
		        {
		            UploadUtils.log(TAG, "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");
										
		            if(parseMediaUploadPhoto(jsonStr))
		            {
		                photoStatus = UploadUtils.UploadResultType.STEP_1_SUCCESS;
		                                  	                
		                // The small-image upload always starts after a successful parse. It uses
		                // videoThumbPath, which parseMediaUploadPhoto has just set.
		                new Thread () {
		                    @Override
		                    public void run()
		                    {  
		                        UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== start");
						
		                        boolean success = buildConnection2(videoThumbPath, MediaType.SMALL_IMG);
		                       	                        
		                        UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); small image ======== end == "+(success?"OK":"NG"));
		                    }
		                }.start();
			                        	
		                // The big image is uploaded only for a photo or a doodle. A location snap
		                // sends only the small image.
		                if(hasPhoto || hasDoodle) 
		                {
		                    new Thread () {
		                        @Override
		                        public void run()
		                        {    
		                            UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== start");
					                
		                            boolean success = buildConnection2(bigImagePath2, MediaType.BIG_IMG);
		                                
		                            UploadUtils.log("Upload Performance", "U.2 uploadPhoto_step1 ==> buildConnection(); big image ======== end == "+(success?"OK":"NG"));
		                        }
		                    }.start();
		                }
		            }
		        } 
		        else 
		        {
		            UploadUtils.log(TAG, "[uploadPhoto_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
		        }

		        // This notify runs on every path, including a null or non-200 status and a failed
		        // parse, so a caller waiting below is always woken.
		        synchronized (friendsClient) 
		        {
		            friendsClient.notify();
		        }
	                                   
                UploadUtils.log("Upload Performance", "P3 SendRequest(photo) ==== end ");			
		    }
		});
		    					
		try 
		{ 
            // The caller blocks only when sendRequest reports the request as queued. It is
            // released by the notify in the response callback, which uses the same friendsClient
            // monitor.
            synchronized (friendsClient) 
            {
                if(isInWaitingQueue)
                {
                    friendsClient.wait(); 
                }
            }
		} 
		catch (InterruptedException e2) 
		{
		   e2.printStackTrace();
		   UploadUtils.logError(TAG, "[uploadPhoto_step1] InterruptedException =", e2.getMessage());
		}
		
		UploadUtils.log(TAG, "[uploadPhoto_step1]: ==== (Photo) STEP-1 done");
				
		UploadUtils.log("Upload Performance", "P1.1 UploadMediaHelper.uploadPhoto_step1(); ======== end");
		
		// The method returns STEP_1_SUCCESS whenever it gets this far. The real outcome of the
		// response is kept in photoStatus.
		return UploadUtils.UploadResultType.STEP_1_SUCCESS;		
	}
	
	/**
	 * This reads the small and original image URLs, the completion URL and the timeout from the
	 * step 1 response. It returns false on abort or on any missing field.
	 */
	private boolean parseMediaUploadPhoto(String jsonStr)
	{
	    UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== start");
        
	    if (checkToAbort()) return false;
	     	    	                                
	    JSONObject obj;
	              
		try 
		{
			obj = new JSONObject(jsonStr);
		} 
		catch (JSONException e1) 
		{
		    UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== new JSONObject(jsonStr) fail... ");
			return false;
		}	                                	               
				
        try 
        {
            // Each required field is read in turn, and the first missing one makes the parse
            // return false. Fields read before it stay assigned.
            JSONObject thumbnail = obj.getJSONObject("thumbnail");
            
            videoThumbPath = thumbnail.getString("1");                

            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'small url' =" + videoThumbPath);
            } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'small' missing. JSONstr=" + jsonStr);
            return false;
        }
	        	    
	    try 
        {
            JSONObject thumbnail = obj.getJSONObject("original");
            
            bigImagePath2 = thumbnail.getString("1"); 
                           
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'original url' =" + bigImagePath2);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }
	    
        try 
        {
            photoComplete = obj.getString("complete");    
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }			
        
        try 
        {
            // The server timeout is in seconds and Date expects milliseconds since the epoch. A
            // value of 90 becomes 90,000.
            long timeout  = obj.getLong("timeout")*1000;
            
            photoTimeout = new Date(timeout);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
        
        UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done !!!");
        
        return true;
		
	}	
	
	/**
	 * This reads the voice upload URL, the completion URL and the timeout. It returns false on
	 * abort, bad JSON or any missing field.
	 */
	private boolean parseMediaUploadVoice(String jsonStr)
    {
        UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== start");
        
        if (checkToAbort()) return false;
                                                     
        JSONObject obj;
                  
        try 
        {
            obj = new JSONObject(jsonStr);
        } 
        catch (JSONException e1) 
        {
            UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return false;
        }                                             
        
        try 
        {
            // A voice response has no thumbnail block. Only "original", "complete" and "timeout"
            // are required.
            JSONObject thumbnail = obj.getJSONObject("original");
            
            voicePath = thumbnail.getString("1");
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        }
                
        try 
        {
            serverUrl = obj.getString("complete");    
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }            
        
        try 
        {
            long timeout  = obj.getLong("timeout")*1000;
            
            voiceTimeout = new Date(timeout);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
                
        UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done !!!");
        
        return true;
        
    }
	
	/**
	 * This reads the video thumbnail URL and the part URLs, then registers the parts with
	 * externalCallback. It returns false on abort or on any missing or mismatched field.
	 */
	private boolean parseMediaUploadVideo(String jsonStr)
    {
        UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== start");
                       
        if (checkToAbort()) return false;
                                                     
        JSONObject obj;
        
        try 
        {
            obj = new JSONObject(jsonStr);
            } 
        catch (JSONException e) 
        {
            UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return false;
        }                                             
        
        try 
        {
            // For video, the thumbnail URL is stored in videoThumbPath, the same field the photo
            // parse uses.
            JSONObject thumbnail = obj.getJSONObject("thumbnail");
            
            videoThumbPath = thumbnail.getString("1");
        } 
        catch (JSONException e)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'small' missing. JSONstr=" + jsonStr);
            
            return false;
        }                    		
        		
        try 
        {
            JSONObject videoUrls = obj.getJSONObject("original");
            boolean isMultipartRequest = externalCallback.isMultipart;
            if(isMultipartRequest)
            {
                // The server must return exactly one URL per expected part. Any other count
                // rejects the whole response before clearParts runs, so earlier parts are kept.
                if (videoUrls.length() != externalCallback.partCount)
                {
                    UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== Url size is no expected: " + videoUrls.length());
                    return false;
                }

                // Existing parts are dropped before the new list is built, so a repeated parse
                // does not add duplicates.
                externalCallback.clearParts();

                // every part is a full chunk except a shorter last one
                for (long i = 1; i <= externalCallback.partCount; i++) 
                {
                    try 
                    {
                        int index = Integer.parseInt(i + "");
                        // Each part but the last is a full 5 MiB chunk. The last one gets the
                        // remainder. For a 12 MiB file (12,582,912 bytes) with partCount 3, the
                        // parts are 5,242,880, 5,242,880 and 2,097,152 bytes.
                        long chunkSize = (i == externalCallback.partCount) ? videoInfo.fileSize % CONSTANT_CHUNK_SIZE : CONSTANT_CHUNK_SIZE;
                        // A zero remainder means the file size is an exact multiple of the chunk
                        // size. For 10,485,760 bytes the last part is then a full 5,242,880 bytes,
                        // not zero.
                        if(chunkSize == 0)
                        {
                            chunkSize = CONSTANT_CHUNK_SIZE;
                        }
                        // Parts start at byte offsets (i - 1) * 5 MiB. With three parts these are
                        // 0, 5,242,880 and 10,485,760. Because i is a long, the product is
                        // computed in long arithmetic.
                        long position = (i - 1) * CONSTANT_CHUNK_SIZE;
                        position = position >= 0 ? position : 0;
                        // The URL for part i is looked up by its 1-based number as a string key,
                        // "1", "2" and so on.
                        externalCallback.addPart(MediaType.VIDEO, index, videoUrls.getString(i + ""), chunkSize, position, false);
                    } 
                    catch (NumberFormatException e) 
                    {
                        UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== Cannot parse url index to int: " + e);
                        return false;
                    }
                }
            }
            else
            {
                try 
                {
                    int index = Integer.parseInt("1");

                    // Without multipart, a single part covers the whole file, starting at offset
                    // 0.
                    externalCallback.addPart(MediaType.VIDEO, index, videoUrls.getString("1"), videoInfo.fileSize, 0, false);
                } 
                catch (NumberFormatException e) 
                {
                    UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== Cannot parse url index to int: " + e);
                    return false;
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[parseMediaUploadVideo] Exception =", e.getMessage());
                    return false;
                }
            }
        } 
        catch (JSONException e) 
        {
            UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== 'original' missing. JSONstr=" + jsonStr);
            return false;
        } 

        try 
        {
            bigImagePath3 = obj.getString("complete");    
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadVideo]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }            
        
        try 
        {
            long timeout  = obj.getLong("timeout")*1000;
            
            videoTimeout = new Date(timeout);
        } 
        catch (JSONException e1)
        {
            UploadUtils.log(TAG, "[parseMediaUploadPhoto]: ==== done ==== 'complete' missing. JSONstr=" + jsonStr);
            return false;
        }
                
        UploadUtils.log(TAG, "[parseMediaUploadVoice]: ==== done !!!");
        
        return true;
    }
	
	/**
	 * With a message, this sends the small completion with both image records. Without one, it
	 * only marks the small side done for uploadBig_complete.
	 */
	private void uploadSmall_complete()
    {
        UploadUtils.log("Upload Performance", "P3.2 uploadSmall_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadSmall_complete]: ==== start");
                 
        if (checkToAbort()) return;
                                                 
        if(hasMessage)
        {
            // A MD5 mismatch is only logged. The upload still completes with the local values.
            if(smallImageUrl != null && originalImage != null && !smallImageUrl.equals(originalImage.md5))
            {
                UploadUtils.log(TAG, "[uploadSmall_complete]: ==== small image MD5 mismatch !!! [" + smallImageUrl + "] vs [" + originalImage.md5 + "]");
            }
            
            String mediaRecordJson = UploadUtils.buildThumbnailJson(originalImage, mainFilePath, smallImageUrl);
                       
            String thumbnailRecordJson;
            
            if(thumbnailInfo != null)
            {
                // The big image record takes its MD5 from thumbnailInfo.
                bigImageUrl = thumbnailInfo.md5;
                
                // An existing bigImagePath is kept. It is built only when null or empty.
                if(bigImagePath == null || bigImagePath.isEmpty())
                {
                    bigImagePath = UploadUtils.buildPath(thumbnailInfo.path, bigFilePath);
                }
                
                String doodleColor = null; 
                if(hasDoodle)
                {
                    doodleColor = doodleItem.color; 
                }
                
                thumbnailRecordJson = UploadUtils.buildImageJson(thumbnailInfo, bigFilePath, bigImageUrl, bigImagePath, doodleColor);
            }
            else
            {
                thumbnailRecordJson = UploadUtils.emptyMediaJson();
            }
            
            completeSmallUpload(mediaRecordJson, thumbnailRecordJson);
        }
        else // don't have message 
        {
            // Marking the small side done and notifying under completionLock releases
            // uploadBig_complete, which may be waiting on the same lock.
            synchronized (completionLock)    
    		{
    			fileNotified=true;			
    			photoStatus=UploadUtils.UploadResultType.STEP_1_SUCCESS;
    			failReason = FailReason.FAIL_NONE;
    			
    			completionLock.notify();
    		}          
        }
        
        UploadUtils.log(TAG, "[uploadSmall_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.2 uploadSmall_complete(); ======== end");
}

	/**
	 * This sends the voice completion with the voice record and an empty file info record.
	 */
	private void uploadVoice_complete()
    {
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadVoice_complete]: ==== start");
                       
        if (checkToAbort()) return;
                                        
        // Voice has no image, so the file info slot gets the empty media JSON.
        String fileInfo = UploadUtils.emptyMediaJson();
                
        // With no known voice duration, "0" is sent.
        String duration = "0";           
        
        if(voiceDuration != null)
        {
            duration = voiceDuration;    
        }
                       
        // A voice MD5 mismatch is only logged. Completion still proceeds.
        if(voiceMd5 != null && !voiceMd5.equals(voiceInfo.md5))
        {
            UploadUtils.log(TAG, "[uploadVoice_complete]: ==== voice file MD5 mismatch !!! [" + voiceMd5 + "] vs [" + voiceInfo.md5 + "]");            
        }
         
        String mediaRecordJson = UploadUtils.buildVoiceJson(voiceInfo, coverPath, voiceMd5, duration, "Audio");
               
        completeVoiceUpload(fileInfo, mediaRecordJson);
        
        UploadUtils.log(TAG, "[uploadVoice_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.1 uploadVoice_complete(); ======== end");
    }

    /**
     * This builds the thumbnail and video records and sends the video completion. A MD5 mismatch
     * is logged, not treated as a failure.
     */
    private void uploadVideo_complete()
    {
        UploadUtils.log("Upload Performance", "P3.1 uploadVideo_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadVideo_complete]: ==== start");
                       
        if (checkToAbort()) return;           
            
        if(smallImageUrl != null && originalImage != null && !smallImageUrl.equals(originalImage.md5))
        {
            UploadUtils.log(TAG, "[uploadVideo_complete]: ==== video thumbnail MD5 mismatch !!! [" + smallImageUrl + "] vs [" + originalImage.md5 + "]");            
        }

        // A null mainFilePath is replaced with an empty string before building the thumbnail JSON.
        if (mainFilePath == null)
        {
            mainFilePath = "";
        }

        String json = UploadUtils.buildThumbnailJson(originalImage, mainFilePath, smallImageUrl);

        // With no known video duration, "0" is sent as the audio duration.
        String audioDuration = (videoDuration == null) ? "0" : videoDuration;

        // The MD5 check is skipped when the local video MD5 is empty, and either result only logs.
        if (StringUtils2.isEmpty(videoInfo.md5))
        {
            UploadUtils.log(TAG, "[uploadVideo_complete]: ==== there is no video file MD5 in mVideoUploadMedia  !!!");
        }
        else
        {
            if (! videoUrl.equals(videoInfo.md5))
            {
                UploadUtils.log(TAG, "[uploadVideo_complete]: ==== video file MD5 mismatch !!! [" + videoUrl + "] vs [" + videoInfo.md5 + "]");
            }
        }

        // Both durations stay 0 unless videoItem is present and reports duration info.
        long videoTimeInMillisecond = 0;
        long totalDuration = 0;
        if (videoItem != null && videoItem.hasDurationInfo())
        {
            videoTimeInMillisecond = videoItem.getDurationMs();
            totalDuration = videoItem.getTotalDuration();
        }
        String videoJson = UploadUtils.buildVideoJson(videoInfo, photoId, videoUrl, audioDuration, "None", videoTimeInMillisecond, totalDuration);
        completeVideoUpload(json, videoJson);
                 
        UploadUtils.log(TAG, "[uploadVideo_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.1 uploadVideo_complete(); ======== end");
    }
    
    /**
     * With a message, this waits for the message to be sent. Without one, it builds both image
     * records and completes after the small side.
     */
    private void uploadBig_complete()
    {
        UploadUtils.log("Upload Performance", "P3.3 uploadBig_complete(); ======== start");
        
        UploadUtils.log(TAG, "[uploadBig_complete]: ==== start");
                       
        if (checkToAbort()) return;
        
        Log.d("UploadMediaHelperQueue", "[uploadBig_complete] in");

        if(hasMessage)
        {
            Log.d("UploadMediaHelperQueue", "[uploadBig_complete] wait for mMessageSentSync");
	        synchronized (messageLock)
	        {
	            Log.d("UploadMediaHelperQueue", "[uploadBig_complete] get mMessageSentSync");
	
	            // With a message, the big image is marked STEP_3_SUCCESS only once the message has
	            // been sent. It either waits for a notify on messageLock or sees bigImageNotified
	            // already set.
	            if(!bigImageNotified)
	            {
	                try 
	                {
	                    Log.d("UploadMediaHelperQueue", "[uploadBig_complete] wait for sending message");
	
	                    messageLock.wait();
                        
	                    Log.d("UploadMediaHelperQueue", "[uploadBig_complete] message sent");
	                    
	                    photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
	                    failReason = FailReason.FAIL_NONE;
	                    
	                    Log.d("UploadMediaHelperQueue", "[uploadBig_complete] end, mPhotoStatus = " + photoStatus);
	                } 
	                catch (InterruptedException e) 
	                {
	                    e.printStackTrace();
	                }
	            }
	            else
	            {
	                Log.d("UploadMediaHelperQueue", "[uploadBig_complete] message sent before big img complete");
	                
	                photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                    failReason = FailReason.FAIL_NONE;
	            }
	        }    		
        }
        else // don't have message 
        {                
            if(smallImageUrl != null && originalImage != null && !smallImageUrl.equals(originalImage.md5))
            {
                UploadUtils.log(TAG, "[uploadBig_complete]: ==== small image MD5 mismatch !!! [" + smallImageUrl + "] vs [" + originalImage.md5 + "]");            
            }
            
            if(bigImageUrl != null && thumbnailInfo != null && !bigImageUrl.equals(thumbnailInfo.md5))
            {
                UploadUtils.log(TAG, "[uploadBig_complete]: ==== big image MD5 mismatch !!! [" + bigImageUrl + "] vs [" + thumbnailInfo.md5 + "]");            
            }
            
            String smallImageRecordJson = null;
            
            // smallImageRecordJson stays null when mainFilePath is null.
            if(mainFilePath != null)
            {
                smallImageRecordJson = UploadUtils.buildThumbnailJson(originalImage, mainFilePath, smallImageUrl);
            }
            
            if(bigImagePath == null || bigImagePath.isEmpty())
            {    
                // A null thumbnailInfo makes the path base an empty string.
                bigImagePath = UploadUtils.buildPath((thumbnailInfo == null)?"":thumbnailInfo.path, bigFilePath);                    
            }
            
            String doodleColor = null; 
            if(hasDoodle)
            {
                doodleColor = doodleItem.color; 
            }
                    
            String bigImageRecordJson = UploadUtils.buildImageJson(thumbnailInfo, bigFilePath, bigImageUrl, bigImagePath, doodleColor);
        
            // With no message, big completion runs under completionLock and only after
            // uploadSmall_complete has set fileNotified. This orders the small completion first.
            // The flag covers the case where the small side finished before this wait began.
            synchronized (completionLock)
            {
                if(!fileNotified)
                {   
                    try 
                    {
                        completionLock.wait();
                    } 
                    catch (InterruptedException e) 
                    {
                        e.printStackTrace();
                    }
                }
              
                // This runs even after an interrupted wait, so the big completion can be sent
                // before fileNotified is set.
                completeBigUpload(smallImageRecordJson, bigImageRecordJson);	        
            }    				  
        }
         
        UploadUtils.log(TAG, "[uploadBig_complete]: ==== done !!!");
        
        UploadUtils.log("Upload Performance", "P3.3 uploadBig_complete(); ======== end");
    }
    
    /**
     * Holds a path, a thumb and a color read from JSON.
     */
    public static class MediaDescriptor 
    {
        public String path;
        public String thumb;
        public String color;

        public MediaDescriptor(JSONObject obj) 
        {
            // Keys are read in order, so a missing key leaves it and every later field null.
            try 
            {
                this.path = obj.getString("path");
                this.thumb = obj.getString("thumb");
                this.color = obj.getString("color");
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
        }

        public String toJson() 
        {
            // The result is an empty string if building the JSON fails.
            String ret = "";
            JSONObject obj = new JSONObject();
            try 
            {
                obj.put("path", this.path);
                obj.put("thumb", this.thumb);
                obj.put("color", this.color);
                ret = obj.toString();
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
            return ret;
       }
    } 
    
    private interface ProgressListener
    {
            
        void onTaskFinished(UploadTask task, boolean fromTask);
        
        void onProgress(MediaType mediaType, int index);
    }
    
    public interface UploadListener
    {
        public void onStep2Complete(UploadMediaHelper uploadMediaHelper);
        public void onStep3Complete(UploadMediaHelper uploadMediaHelper);
        public void onStart(UploadMediaHelper uploadMediaHelper);
        public void onProgress(UploadMediaHelper uploadMediaHelper);
    }
           
    
}

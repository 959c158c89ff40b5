/*
 * Downloads numbered caption files one after another, turns each into a ParsedMessage, and holds
 * them until playback reaches their time. pollCaption saves each download into a cache file. On
 * success it parses the file on a background task, moves to the next offset and polls again after
 * 100 ms. On failure it retries the same offset after 500 ms. Parsed messages wait in a queue
 * ordered by videoTime, and dispatchDue drains them for a playback position given in milliseconds.
 * Polling starts in the constructor and runs until clear() calls cancelPolling.
 */
package app.daltarex.pages.live.message;

import android.os.Handler;

import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.Model;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.PriorityQueue;

import daltarex.DaltaRexPrefs;
import ycl.daltarex.model.network.NetworkManager;
import ycl.daltarex.model.network.downloader.task.FileDownloadTask;
import ycl.socket.MessageBus;
import app.socket.msg.CaptionMessage;
import app.socket.msg.ParsedMessage;

public class CaptionPollingMessenger extends MessageBus
{
    private final String baseUrl;
    private String language;
    /**
     * Current caption segment, either a plain number or "prefix_number". handleDownloaded advances
     * it after each successful download, and it is used to build the request URL.
     */
    private String captionOffset;

    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that builds this
     * object, and every scheduled poll runs there.
     */
    private final Handler handler = new Handler();
    private Runnable pollTask;

    /**
     * Set to false only by cancelPolling. Both download callbacks check it, so a download that
     * finishes after clear() neither parses its file nor schedules another poll.
     */
    private boolean running = true;

    /**
     * Ordered by videoTime with the earliest first, so dispatchDue can stop at the first message
     * that is not yet due. parseCaption adds to it from a background task, so every access locks
     * on it.
     */
    private final Collection<ParsedMessage> pendingMessages = new PriorityQueue<>(3, new Comparator<ParsedMessage>() {
        @Override
        public int compare(ParsedMessage o1, ParsedMessage o2) {
            return compareVideoTime(o1, o2);
        }
        public int compareVideoTime(ParsedMessage o1, ParsedMessage o2){
            return o1.videoTime.compareTo(o2.videoTime);
        }
    });

    /**
     * Text, unshifted videoTime and shift count of the previous caption, used to move captions
     * that share a videoTime onto later seconds.
     */
    private String lastText = null;
    private long lastVideoTime = -1;
    private long repeatCount = 0;
    private final int similarityWindow;
    private final long repeatThreshold;

    public CaptionPollingMessenger(String baseUrl, String language, String initialCaptionOffset)
    {
        super();

        this.baseUrl = baseUrl;
        this.language = language;
        captionOffset = initialCaptionOffset;
        // A value of 0 from preferences turns off the shifting of repeated captions in
        // parseCaption.
        similarityWindow = DaltaRexPrefs.getCaptionFuzzyMode();
        repeatThreshold = DaltaRexPrefs.getCaptionFuzzyThreshold();

        // Polling starts at once, so creating the object begins network traffic with no separate
        // start call.
        pollCaption(captionOffset);
    }

    private void pollCaption(final String offset)
    {
        String filePath = NetworkManager.getDownloadDir() + File.separator + "CaptionPollingMessenger" + File.separator + offset;

        final File file = new File(filePath);
        // Creates the cache directory and an empty target file before the download writes into it.
        new File(file.getParent()).mkdirs();

        try {
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        } catch (IOException e) {
            Log.e("CaptionPollingMessenger", "" , e);
        }

        String url = baseUrl + File.separator + language + File.separator + captionOffset;

        FutureUtils.attach(NetworkManager.INSTANCE.download(new FileDownloadTask(URI.create(url), file, 10000, 10000)),
                new FutureCallback<File>()
        {
            @Override public void onSuccess(File f)
            {
                handleDownloaded(f);
            }

            public void handleDownloaded(File f) {
                // After cancelPolling, the result is dropped and the poll chain ends here.
                if(!running)
                {
                    return;
                }

                // parseCaption only starts a background task, so the next poll is scheduled
                // without waiting for parsing to finish.
                parseCaption(f);

                // The trailing number is incremented and any prefix is kept, for example "seg_7"
                // becomes "seg_8" and "12" becomes "13".
                String [] splitOffset = captionOffset.split("_");
                int offsetNumber;
                if(splitOffset.length > 1)
                {
                    offsetNumber = Integer.valueOf(splitOffset[1]);
                    captionOffset = splitOffset[0] + "_" + ++offsetNumber;
                }
                else
                {
                    offsetNumber = Integer.valueOf(splitOffset[0]);
                    captionOffset = String.valueOf(++offsetNumber);
                }

                scheduleNextPoll(captionOffset, 100L);
                Log.d("CaptionPollingMessenger", "success offset: " + captionOffset);

            }
            @Override public void onFailure(Throwable t)
            {
                // The partial file is removed, and the same offset is retried after 500 ms, which
                // is slower than the 100 ms step used after a success.
                FileUtils2.deleteRecursively(file);

                if(!running)
                {
                    return;
                }

                scheduleNextPoll(captionOffset, 500L);
                Log.d("CaptionPollingMessenger", "fail offset: "+captionOffset);
            }
        });
    }

    /**
     * Only the most recent task is kept in pollTask. cancelPolling also clears every message on
     * the handler, which catches older posts as well.
     */
    private synchronized void scheduleNextPoll(final String offset, long delay)
    {
        pollTask = new Runnable()
        {
            @Override
            public void run()
            {
                pollCaption(offset);
            }
        };
        handler.postDelayed(pollTask, delay);
    }

    private synchronized void cancelPolling()
    {
        running = false;
        handler.removeCallbacks(pollTask);
        // Passing null removes every pending callback and message on this handler, not only the
        // one held in pollTask.
        handler.removeCallbacksAndMessages(null);
    }

    private void parseCaption(final File f)
    {
        new PromisedTask<Void, Void, Void>(){
            @Override protected Void run(Void param) throws PromisedTask.TaskError {

            try
            {
                InputStream in = new FileInputStream(f);

                // The whole file is read with a single read, using a buffer sized by available().
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                in.close();

                CaptionMessage.CaptionTransformer captionMessage = Model.fromJson(CaptionMessage.CaptionTransformer.class,
                        new String(buffer, "UTF-8"));

                // Captions with no videoTime are dropped because they cannot be ordered in the
                // queue.
                if (captionMessage != null && captionMessage.videoTime != null)
                {
                    // Example: three captions at videoTime 40, with fuzzy mode on and a similarity
                    // score below repeatThreshold, give repeatCount 0, 1 and 2, so they become 40,
                    // 41 and 42. A different videoTime resets the count.
                    if (lastVideoTime == captionMessage.videoTime && similarityWindow != 0)
                    {
                        final int matchLevel = measureSimilarity(captionMessage.text, lastText);
                        if(matchLevel < repeatThreshold)
                        {
                            repeatCount++;
                        }
                    }
                    else
                    {
                        repeatCount = 0;
                    }

                    // The unshifted videoTime is stored so that the next caption is compared with
                    // the server's time, not the shifted one.
                    lastText = captionMessage.text;
                    lastVideoTime = captionMessage.videoTime;

                    if (DeveloperUtils.isDeveloperMode())
                    {
                        // In developer mode, prefix the text with the adjusted video time.
                        captionMessage.text = String.format(Locale.US, "S: %d sec %s%s",
                                captionMessage.videoTime + repeatCount,
                                " ||| ",
                                captionMessage.text);
                    }
                    captionMessage.videoTime = captionMessage.videoTime + (int) repeatCount;

                    // The adjusted caption is turned back into text and parsed into a
                    // ParsedMessage. The add is locked because dispatchDue reads the queue from
                    // another thread.
                    ParsedMessage message = ParsedMessage.parse(captionMessage.flushCaption());

                    if (message != null && message.videoTime != null)
                    {
                        synchronized (pendingMessages)
                        {
                            pendingMessages.add(message);
                        }
                    }
                }
            }
            catch (IOException ex)
            {
                Log.e("CaptionPollingMessenger", "" , ex);
            }
            return null;
            }
        }.execute(null);
    }

    @Override public void clear()
    {
        // Polling is stopped before the base class clears its state, so no late download can queue
        // messages afterwards.
        cancelPolling();
        super.clear();
    }

    /*
    * Dispatch the messages as the current playing position.
    */
    public void dispatchDue(long position)
    {
        // Converts milliseconds to whole seconds to match videoTime. For example, 12500 ms becomes
        // 12, which dispatches every message with videoTime up to 12 in ascending order.
        long adjustedPosition = position / 1000;
        synchronized (pendingMessages) {
            PriorityQueue<ParsedMessage> queue = (PriorityQueue<ParsedMessage>) pendingMessages;
            while (!queue.isEmpty() && queue.peek().videoTime <= adjustedPosition) {
                dispatchMessages(queue.poll());
            }
        }
    }

    // Text similarity is not measured; always 0.
    private int measureSimilarity(String thisText, String lastText)
    {
        return 0;
    }
}

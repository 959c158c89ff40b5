/*
 * Drives the flying-heart particle view from HeartMessage traffic. Each unit finds the
 * ParticleView in the activity and subscribes one of two listeners to its messenger. Both
 * listeners call emitParticle, which throttles drawing by the static particleCount that particles
 * decrement when their animation ends. The live unit skips the viewer's own hearts, which emit
 * already draws locally before publishing. The replay unit draws every received message and sends
 * its own hearts at a playback position. The no-op unit has no messenger and never subscribes.
 */
package ycl.daltarex.pages.live.flyingheart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.utility.Log;
import com.pf.common.view.particle.ParticleView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import daltarex.DaltaRex;
import daltarex.R;
import ycl.daltarex.pages.live.MessageDispatcher;
import app.daltarex.pages.live.message.LivePollingMessenger;
import app.daltarex.pages.live.message.ReplayMessenger;
import ycl.socket.MessageBus;
import app.socket.msg.HeartMessage;

public abstract class FlyingHeartUnit {
    final ParticleView particleView;
    /**
     * Read once per process. It holds MemTotal in MiB: for example 3,900,000 kB gives
     * about 3808.6. The fallback is 1800.
     */
    private final static double memoryMib = readMemoryMib();

    /**
     * Read by CloudFlyingLikeParticle.HeartImage.pickRandom, where the value "Brand" narrows the
     * random images to the first four.
     */
    public static String brand;

    /**
     * Shared by every unit and particle. It is incremented when a particle is added here and
     * decremented in each particle's onAnimationEnd.
     */
    static int particleCount;
    /**
     * Counts messages since the last drawn particle, and is reset to 0 each time one is drawn.
     */
    private static int filteredCount = 0;


    private final MessageBus.MessageListener<HeartMessage> filteredListener = new MessageBus.MessageListener<HeartMessage>() {
        @Override
        public void onMessage(MessageBus messenger, HeartMessage message) {
            Log.v("FlyingHeartUnit", "particles: " + particleCount + " receiveFilterCount: " + filteredCount + " ratio: " + maxParticles(particleCount));

            // The sender's id is compared as a string with the account id. A null id on either
            // side makes the message count as coming from someone else.
            boolean isFromSelf = message.getUserId() != null && DaltaRex.getAccount().getUserId() != null && message.getUserId().equals(String.valueOf(DaltaRex.getAccount().getUserId()));
            // On live, own hearts are skipped because emit already drew them. Replays draw them as
            // received.
            if (isReplay(messenger) || !isFromSelf) {
                emitParticle();
            }

        }
    };

    private final MessageBus.MessageListener<HeartMessage> unfilteredListener = new MessageBus.MessageListener<HeartMessage>() {
        @Override
        public void onMessage(MessageBus messenger, HeartMessage message) {
            emitParticle();
        }
    };

    /**
     * This method will emit a particle when there particle has not achieve the max of this device.
     */
    private void emitParticle() {
        // Draws one particle per maxParticles messages. With memoryMib 1800, 0 particles gives
        // 0.05, so every message draws; 60 particles gives about 4.5, so every fifth message
        // draws.
        if (++filteredCount >= maxParticles(particleCount)) {
            filteredCount = 0;
            // The random is reseeded from the clock on each call, and nextInt(4000) then gives 0
            // to 3999 as the second addParticle argument.
            random.setSeed(System.currentTimeMillis());
            long rand = random.nextInt(4000);
            particleView.addParticle(new CloudFlyingLikeParticle() , rand);
            ++particleCount;
        }
    }

    private boolean isReplay(MessageBus messenger) {
        // instanceof is false for null, so a null messenger counts as live.
        return messenger != null && messenger instanceof ReplayMessenger;
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private static double maxParticles(int particles) {
        // More memory lowers the threshold: with memoryMib 3600 and 60 particles it is about 2.25,
        // so every third message draws. The threshold grows by a factor of e^0.075, about 7.8%,
        // per live particle.
        return Math.exp(particles *  0.075) * 0.05 * 1800 / memoryMib;

    }

    private final Random random = new Random();

    private final SimpleTarget<Bitmap> bitmapTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
            // Adds an ImageParticle once Glide delivers the bitmap.
            particleView.addParticle(ImageParticle.of(bitmap));
        }
    };

    private static double readMemoryMib() {
        try {
            // Only the first line is read, and it is expected to have the form "MemTotal: N kB".
            final RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            final String line = reader.readLine();

            final Pattern pattern = Pattern.compile("^MemTotal:\\s+(\\d+)\\s+kB$");
            final Matcher matcher = pattern.matcher(line);
            reader.close();

            if (matcher.find() && matcher.groupCount() >= 1) {
                // kB divided by 1024 gives MiB. A line that does not match falls back to 1800.
                return Integer.parseInt(matcher.group(1)) / 1024.0;
            } else {
                return 1800;
            }
        } catch (IOException e) {
            Log.v("FlyingHeartUnit", "", e);
            return 1800;
        }
    }

    private FlyingHeartUnit(final Activity activity) {
        // The activity's layout must already be set and must hold a ParticleView with id
        // unit_flying_heart.
        particleView = (ParticleView) activity.findViewById(R.id.unit_flying_heart);
    }

    public void setVisible(boolean visible) {
        particleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final void subscribe(boolean isFiltered) {
        // A null messenger means there is nothing to listen to, as for NoopParticleUnit.
        if (getMessenger() == null)
            return;
        final MessageBus messageBus = getMessenger();

        // The filtered listener drops the viewer's own live hearts, and the unfiltered one draws
        // every message. Both go through the same throttle.
        final MessageBus.MessageListener<HeartMessage> listener = isFiltered ? filteredListener : unfilteredListener;
        messageBus.subscribe(HeartMessage.class, listener);
    }

    abstract MessageBus getMessenger();


    public boolean emit() {
        // Child class should override this method.
        return false;
    }

    public static final class NoopParticleUnit extends FlyingHeartUnit {
        public NoopParticleUnit(Activity activity) {
            super(activity);
        }

        @Override
        MessageBus getMessenger() {
            return null;
        }
    }

    public static final class MessageParticleUnit extends FlyingHeartUnit {
        private final LivePollingMessenger dispatcher;
        private final String userId;
        public MessageParticleUnit(Activity activity) {
            super(activity);
            userId = String.valueOf(DaltaRex.getAccount().getUserId());
            dispatcher = (LivePollingMessenger) MessageDispatcher.getInstance().getSocket();

            // Resets the shared count when a new live unit starts.
            particleCount = 0;
            // Runs after dispatcher is assigned. Before that, getMessenger would return null and
            // subscribe would do nothing.
            subscribe(true);
        }

        @Override
        public boolean emit() {
            if (dispatcher == null) {
                return false;
            }

            // Devices above 1800 MiB always draw. On others, a count of 40 still adds one more
            // particle, and from 41 on emit returns false.
            if (memoryMib > 1800
                    || particleCount <= 40
                    ) {
                particleView.addParticle(new CloudFlyingLikeParticle());
                particleCount++;

                final HeartMessage msg = new HeartMessage(userId);
                // The local particle was already added above. If the message reaches the filtered
                // listener, its matching user id makes it skipped.
                dispatcher.publish(msg);
                dispatcher.enqueueMessage(msg);
                return true;

            }
            return false;
        }

        @Override
        MessageBus getMessenger() {
            return dispatcher;
        }
    }

    public static final class ReplayParticleUnit extends FlyingHeartUnit {
        private final ReplayMessenger messenger;
        private final String userId;

        public ReplayParticleUnit(Activity activity, ReplayMessenger messenger) {
            super(activity);
            userId = String.valueOf(DaltaRex.getAccount().getUserId());
            this.messenger = messenger;

            // Runs after messenger is assigned so that subscribe sees it.
            subscribe(false);
        }

        public boolean emitAt(int pos) {
            if (messenger == null) {
                return false;
            }
            if (memoryMib > 1800
                    || particleCount <= 40
                    ) {
                particleView.addParticle(new CloudFlyingLikeParticle());
                particleCount++;

                final HeartMessage msg = new HeartMessage(userId);
                // The heart is sent with the given position, under the same memory and count limit
                // as emit.
                messenger.sendMessage(msg, pos);
                return true;
            }
            return false;
        }

        @Override
        MessageBus getMessenger() {
            return messenger;
        }
    }

}

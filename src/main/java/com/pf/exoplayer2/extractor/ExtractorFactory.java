/*
 * Supplies ExoPlayer's default container extractors, and when audio is switched off wraps each one
 * so that every audio track it declares goes to a DummyTrackOutput, which drops its samples, while
 * all other calls pass straight through. The flag is read only when createExtractors runs, so a
 * change affects extractors made afterwards, not those already in use.
 */
package com.pf.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;

import java.io.IOException;

/**
 * The container extractors of progressive media. With audio off, the extractors' audio tracks are
 * read and dropped, so the media has no audio track at all.
 */
public class ExtractorFactory implements ExtractorsFactory {
    private final ExtractorsFactory extractors = new DefaultExtractorsFactory();
    /**
     * True by default, so the extractors are returned unwrapped unless setAudioEnabled(false) is
     * called.
     */
    private boolean audioEnabled = true;

    public ExtractorFactory setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
    }

    @Override
    public Extractor[] createExtractors() {
        Extractor[] created = extractors.createExtractors();
        if (!audioEnabled) {
            for (int i = 0; i < created.length; i++) {
                // Wraps in place in the array the default factory returned.
                created[i] = new NoAudioExtractor(created[i]);
            }
        }
        return created;
    }

    private static final class NoAudioExtractor implements Extractor {
        private final Extractor extractor;

        NoAudioExtractor(Extractor extractor) {
            this.extractor = extractor;
        }

        @Override
        public boolean sniff(ExtractorInput input) throws IOException {
            return extractor.sniff(input);
        }

        @Override
        public void init(final ExtractorOutput output) {
            // Only init needs wrapping, since tracks are asked for through the output; sniff,
            // read, seek and release just delegate.
            extractor.init(new ExtractorOutput() {
                @Override
                public TrackOutput track(int id, int type) {
                    // An audio track still gets an output so the extractor can write its samples;
                    // the real output never hears of that track.
                    return type == C.TRACK_TYPE_AUDIO ? new DummyTrackOutput() : output.track(id, type);
                }

                @Override
                public void endTracks() {
                    output.endTracks();
                }

                @Override
                public void seekMap(SeekMap seekMap) {
                    output.seekMap(seekMap);
                }
            });
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            return extractor.read(input, seekPosition);
        }

        @Override
        public void seek(long position, long timeUs) {
            extractor.seek(position, timeUs);
        }

        @Override
        public void release() {
            extractor.release();
        }
    }
}

package cn.garlavik.lib.board.sound;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the short stone sounds (raw resources). A sound is loaded on its first play and played
 * as soon as the load completes.
 */
public class SoundPlayer {

    private static final SoundPlayer INSTANCE = new SoundPlayer();

    private SoundPool soundPool;

    /**
     * Raw resource id to the pool's sample id.
     */
    private final Map<Integer, Integer> samples = new HashMap<>();

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized because the pool is created lazily and samples is a plain HashMap.
     */
    public synchronized void play(Context context, int soundId) {
        if (soundPool == null) {
            // At most four sounds play at the same time.
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
            // Status 0 means the load succeeded; the sample then plays, so a first play is delayed
            // rather than dropped.
            soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                if (status == 0) {
                    pool.play(sampleId, 1f, 1f, 1, 0, 1f);
                }
            });
        }
        Integer sample = samples.get(soundId);
        if (sample == null) {
            // The first request for a sound only loads it; the listener above plays it.
            samples.put(soundId, soundPool.load(context, soundId, 1));
        } else {
            soundPool.play(sample, 1f, 1f, 1, 0, 1f);
        }
    }
}

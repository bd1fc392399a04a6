/*
 * Plays short yes and no effects through a SoundPool and a checking track through a MediaPlayer,
 * loading both on a background thread that the constructor starts. Until that thread has
 * registered a sample in soundIds, playYesSound and playNoSound return without sound. Until it
 * replaces mediaPlayer, the music methods act on the unprepared player created here.
 */
package app.feature;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import app.prefs.Analytics;

import java.util.concurrent.ConcurrentHashMap;

import money.com.cwinvoice.R;

public class SoundPlayer {

    public Context context;
    public SoundPool soundPool;
    /**
     * Maps a raw resource id to its SoundPool sample id. It is a concurrent map because the loader
     * thread writes it while callers read it.
     */
    public ConcurrentHashMap<Integer, Integer> soundIds = new ConcurrentHashMap<>();
    public MediaPlayer mediaPlayer;

    public SoundPlayer(Context context) {
        this.context = context;

        // API 21 and later use the builder with media usage on the music stream; older versions
        // use the legacy constructor. Both allow one stream at a time.
        if(Build.VERSION.SDK_INT>=21) {
            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        }
        else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });

        mediaPlayer = new MediaPlayer();

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadSounds();
            }
        }).start();
    }

    public final void loadSounds() {
        for(int resId: PrizeResources.autocheckSoundIds) {
            // Each id goes into soundIds as soon as load returns, which may be before the sample
            // has finished decoding.
            int soundId = soundPool.load(context, resId, 2);
            soundIds.put(resId, soundId);
        }
        try {
            // If create returns null, setVolume throws inside this try. The device is logged, and
            // mediaPlayer stays null, which is why pauseMusic and playMusic catch
            // NullPointerException. The unprepared player it replaces is released.
            MediaPlayer unprepared = mediaPlayer;
            mediaPlayer = MediaPlayer.create(context, R.raw.autocheck_checking);
            unprepared.release();
            mediaPlayer.setVolume(1f, 1f);
        } catch (Exception ex) {
            Analytics.logEvent(context, "MediaPlayer.create 回傳 NULL: " + Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL);
        }
    }

    public void playYesSound() {
        Integer soundId = soundIds.get(R.raw.autocheck_yes);
        if (soundId == null)
            return;
        soundPool.play(soundId, 0.6f, 0.6f, 1, 0, 1.0f);
    }

    public void playNoSound() {
        Integer soundId = soundIds.get(R.raw.autocheck_no);
        if (soundId == null)
            return;
        soundPool.play(soundId, 0.6f, 0.6f, 1, 0, 1.0f);
    }

    /**
     * Rewinds after pausing, so the next playMusic starts the track from its beginning.
     */
    public void pauseMusic() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }
        } catch (NullPointerException e) {
            // ignore
        }

    }

    public void playMusic() {
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // ignore
        }
    }

}

/*
 * Preloads sound clips into a SoundPool and plays them on request, keyed by their raw resource
 * IDs. The constructor builds the pool and starts a background thread that loads clips from the
 * PrizeResources arrays into soundIdMap, which maps each resource ID to its pool sample ID. Each
 * play method looks up its clip there and returns silently when it is absent, so calls made before
 * loading reaches that clip play nothing. Delayed plays are posted through a Handler on the
 * calling thread. After release() the pool field is null and every play method skips playback.
 */
package app.feature;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

import app.prefs.AppHelper;

import java.util.concurrent.ConcurrentHashMap;

import money.com.cwinvoice.R;

/**
 * 音效播放类
 * 用于播放不同类型的音效，包括中奖提示、点击音效等
 * 使用SoundPool实现音效的快速加载和播放
 */
public class SoundEffectPlayer {
    // 音效池对象，用于管理所有音效资源
    public SoundPool soundPool;

    // 音效ID映射表，存储资源ID到音效ID的映射关系
    public ConcurrentHashMap<Integer, Integer> soundIdMap = new ConcurrentHashMap<>();

    // 应用上下文，用于加载音效资源
    public Context context;

    /**
     * 构造函数
     * 初始化SoundPool并预加载所有音效资源
     *
     * @param context 应用上下文
     * @param maxStreams 最大同时播放的音效数量
     */
    public SoundEffectPlayer(Context context,int maxStreams) {
        this.context = context;

        // 针对不同Android版本创建SoundPool
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0 (API 21) 及以上使用新的API
            SoundPool.Builder builder = new SoundPool.Builder();
            // maxStreams caps the number of concurrent streams; when the cap is hit, the pool
            // stops a lower-priority stream, so prize clips played at priority 2 outrank the
            // others played at 1.
            builder.setMaxStreams(maxStreams);
            AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(audioAttrBuilder.build());
            soundPool = builder.build();
        } else {
            // Android 5.0以下版本使用旧API
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }

        // 设置加载完成监听器
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // 音效加载完成，可以在此处理加载完成的逻辑
            }
        });

        // 在后台线程中加载音效资源
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading runs off the calling thread. This thread writes soundIdMap while play
                // methods read it from the caller's thread, which the ConcurrentHashMap allows.
                loadAllSounds();
            }
        }).start();
    }

    /**
     * 加载所有音效资源
     * 包括中奖提示音和功能操作音效
     */
    public final void loadAllSounds() {
        // 加载所有中奖提示音
        for(int soundId : PrizeResources.prizeSoundIds) {
            // The check runs for each clip, so once release() has nulled soundPool the remaining
            // clips are skipped.
            if(soundPool != null) {
                int id = soundPool.load(context, soundId, 2);
                // The map is keyed by resource ID. R.raw.click appears in both prize arrays, so it
                // is loaded twice and the second sample ID replaces the first in the map.
                soundIdMap.put(soundId, id);
            }
        }

        // 加载所有 发现精彩中奖提示音
        for(int soundId : PrizeResources.fmPrizeSoundIds) {
            if(soundPool != null) {
                int id = soundPool.load(context, soundId, 2);
                soundIdMap.put(soundId, id);
            }
        }

        // 加载谷歌语音的系列录音
        for(int soundId : PrizeResources.googleSoundIds) {
            if(soundPool != null) {
                int id = soundPool.load(context, soundId, 1);
                soundIdMap.put(soundId, id);
            }
        }

        // 加载所有bonus音效
        for(int soundId : PrizeResources.bonusSoundIds) {
            if(soundPool != null) {
                int id = soundPool.load(context, soundId, 1);
                soundIdMap.put(soundId, id);
            }
        }

        // 加载所有 刮刮卡音效
        for(int soundId : PrizeResources.guaguaSoundIds) {
            if(soundPool != null) {
                int id = soundPool.load(context, soundId, 1);
                soundIdMap.put(soundId, id);
            }
        }
    }

    /**
     * 暂停所有正在播放的音效
     */
    public void pauseAll() {
        if(soundPool != null) {
            soundPool.autoPause();
        }
    }

    /**
     * 播放中奖提示音
     *
     * @param which 中奖类型标识
     */
    public void playPrizeSound(String which) {
        // 0 未中奖, 1 一等奖, 2 二等奖, 3 三等奖, 4 四等奖,  5 五等奖, 6 六等奖, 7 特等奖, 8 至尊奖,
        // 9 未对奖，10 已对奖, 11 过期
        int soundResId;
        Integer soundId;

        // 从设置中读取，使用哪一组提示音
        int preference = AppHelper.getIntPref(context, "default_sound_index", 1);
        // An unset preference reads as 1, the female-voice set; any value other than 0 or 1 leaves
        // soundId null and nothing plays.
        switch (preference) {
            case 0:
                // 默认声效 male voice
                soundResId = PrizeResources.getPrizeSoundRes(which);
                // Example: which "3" with preference 0 gets one of prize_yes1..4 at random, then
                // its sample ID from the map. A non-numeric which throws NumberFormatException.
                soundId = soundIdMap.get(soundResId);
                break;
            case 1:
                // 发现精彩 female voice
                soundResId = PrizeResources.getFmPrizeSoundRes(which);
                soundId = soundIdMap.get(soundResId);
                break;
            default:
                soundId = null;
        }


        // 音效ID不存在，直接返回
        if(soundId == null) {
            return;
        }

        // 播放音效（音量0.65，单次播放）
        if (soundPool != null) {
            // Plays at priority 2, loop count 0 (once) and rate 1.0. The returned stream ID is not
            // kept, so stopCurrent cannot stop this clip.
            soundPool.play(soundId, 0.65f, 0.65f, 2, 0, 1.0f);
        }
    }

    public void playBonusSound(int amount) {
        // 金额 大于 20才播放
        Integer soundId = null;
        // Amount bands: 20 or less plays nothing, 21..100 plays bonus_100, 101..200 plays
        // bonus_200, 201..300 plays bonus_300, and above 300 plays bonus_500. For example, 150
        // fails the 100 test and passes the 200 test.
        if(amount > 20) {
            if(amount <= 100) {
                soundId = soundIdMap.get(R.raw.bonus_100);
            } else {
                if(amount <= 200) {
                    soundId = soundIdMap.get(R.raw.bonus_200);
                } else {
                    if(amount <= 300) {
                        soundId = soundIdMap.get(R.raw.bonus_300);
                    } else {
                        soundId = soundIdMap.get(R.raw.bonus_500);
                    }
                }
            }
        }
        if(soundId == null) {
            return;
        }
        // 延迟播放bonus语音
        Integer finalSoundId = soundId;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(soundPool != null) {
                    // Checked again at run time because release() may have run during the
                    // one-second delay.
                    soundPool.play(finalSoundId, 0.7f, 0.7f, 1, 0, 1.0f);
                }
            }
        }, 1000);
    }


    /**
     * 播放刮刮卡刮动音效
     * 循环播放刮动音效，直到调用stopCurrent()方法停止
     */
    public void playScratchSound() {
        Integer soundId = soundIdMap.get(R.raw.guagua_sound_3);
        if(soundId == null) {
            return;
        }

        // autoPause pauses every active stream, so any prize or bonus clip still sounding is
        // paused. The loop count -1 repeats the scratch clip until stopCurrent stops the stream
        // saved in lastStreamId.
        if(soundPool != null) {
            // 先暂停其他所有音效
            pauseAll();

            // 播放音效（-1表示循环播放直到手动停止）
            lastStreamId = soundPool.play(soundId, 0.6f, 0.6f, 1, -1, 1.0f);
        }
    }

    // 最后播放的音效流ID，用于停止当前音效
    public int lastStreamId;

    /**
     * 播放刮刮卡中奖音效
     * 根据中奖金额大小播放不同级别的音效
     *
     * @param amount 中奖金额
     */
    public void playGuaguaPrizeSound(int amount) {
        Integer soundId;
        // Bands: below 100 plays small, 100..300 plays medium, and above 300 plays big; for
        // example, 300 gives medium and 301 gives big.
        if(amount < 100) {
            soundId = soundIdMap.get(R.raw.guagua_prize_small);
        } else {
            if (amount <= 300) {
                soundId = soundIdMap.get(R.raw.guagua_prize_medium);
            } else {
                soundId = soundIdMap.get(R.raw.guagua_prize_big);
            }
        }
       if(soundId == null) {
            return;
       }

       // 得奖后的提示音
       if(soundPool != null) {
            soundPool.play(soundId, 0.75f, 0.75f, 1, 0, 1.0f);
       }
    }

    /**
     * 播放刮刮卡显示音效
     * 在刮刮卡显示时延迟播放
     */
    public void playGuaguaShowSound() {
        Integer soundId = soundIdMap.get(R.raw.guagua_show);
        if(soundId == null) {
            return;
        }

        // 延迟350ms播放
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // soundId is effectively final here, so the Runnable captures it directly. The
                // pool is checked again because release() may run during the 350 ms delay.
                if(soundPool != null) {
                    soundPool.play(soundId, 0.75f, 0.75f, 1, 0, 1.0f);
                }
            }
        }, 350);
    }

    /**
     * 播放未中奖提示音
     */
    public void playFmPrizeNoSound() {
        Integer soundId;
        // 从设置中读取，使用哪一组提示音
        int preference = AppHelper.getIntPref(context, "default_sound_index", 1);
        // Unlike playPrizeSound, this always plays the first no-prize clip of the chosen set
        // instead of a random one.
        switch (preference) {
            case 0:
                // 默认声效 male voice
                soundId = soundIdMap.get(R.raw.prize_no1);
                break;
            case 1:
                // 发现精彩 female voice
                soundId = soundIdMap.get(R.raw.fm_prize_no1);
                break;
            default:
                soundId = null;
        }

        if(soundId == null) {
            return;
        }

        if(soundPool != null) {
            soundPool.play(soundId, 0.75f, 0.75f, 1, 0, 1.0f);
        }
    }
    /**
     * 播放数字语音提示
     *
     * @param which 语音资源索引
     */
    public void playAmountSound(String which) {
        // which is parsed as an index into googleSoundIds, 0..10. A non-numeric string throws
        // NumberFormatException, and an index outside that range throws
        // ArrayIndexOutOfBoundsException.
        int soundResId = PrizeResources.getGoogleSoundRes(Integer.parseInt(which));
        Integer soundId = soundIdMap.get(soundResId);
        if(soundId == null) {
            return;
        }

        if (soundPool == null) {
            return;
        }
        // The full-volume test compares strings, not the parsed value: "4" plays at 1.0, but "04"
        // maps to the same clip and plays at 0.6.
        if (which.equals("4") || which.equals("5")) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1.0f);
        } else {
            soundPool.play(soundId, 0.6f, 0.6f, 1, 0, 1.0f);
        }
    }

    /**
     * 播放中奖号码语音
     */
    public void playPrizeFanfare() {
        Integer soundId = soundIdMap.get(R.raw.prize);
        if(soundId == null) {
            return;
        }

        // 播放整个语音
        if(soundPool != null) {
            soundPool.play(soundId, 0.6f, 0.6f, 1, 0, 1.0f);
        }
    }


    /**
     * 播放中奖提示音
     * 用于卡片中奖时的语音提示
     */
    public void playFmPrizeYesSound() {
        Integer soundId;
        // 从设置中读取，使用哪一组提示音
        int preference = AppHelper.getIntPref(context, "default_sound_index", 1);
        // Uses the same preference rules as playFmPrizeNoSound, with the first yes clip of each
        // set.
        switch (preference) {
            case 0:
                // 默认声效 male voice
                soundId = soundIdMap.get(R.raw.prize_yes1);
                break;
            case 1:
                // 发现精彩 female voice
                soundId = soundIdMap.get(R.raw.fm_prize_yes1);
                break;
            default:
                soundId = null;
        }
        if(soundId == null) {
            return;
        }

        if(soundPool != null) {
            soundPool.play(soundId, 0.75f, 0.75f, 1, 0, 1.0f);
        }
    }


    /**
     * 释放音效资源
     */
    public void release() {
        // There is no null check here, so this must be called at most once. Nulling the field
        // makes every other method skip the pool afterwards.
        soundPool.release();
        soundPool = null;
    }

    public void stopCurrent() {
        if(soundPool != null) {
            // Stops only the stream last started by playScratchSound; before any scratch play,
            // lastStreamId is still 0.
            soundPool.stop(lastStreamId);
        }
    }


}

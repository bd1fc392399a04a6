/*
 * Builds an in-memory list of RandomPicker sound packs from the asset folder selected by the
 * default_sound_index preference. Each subfolder becomes one pack named after it, with its file
 * names as options. The first run for an app version scans the assets and caches the listing as
 * JSON in preferences under a key made of the version name and folder. Later runs rebuild the
 * packs from that cache. openSoundFd and hasSoundPack look packs up by a track name with spaces
 * and slashes removed, and openSoundFd opens one randomly picked file of the matching pack.
 */
package app.invoice.task;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.invoice.RandomPicker;
import app.prefs.AppHelper;
import app.prefs.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages loading sound pack assets.
 */
public class SoundPackManager {

    /**
     * Set true after either build route completes and false on any exception; packs added before a
     * failure stay in the list.
     */
    public boolean loaded;
    public AssetManager assets;
    public List<RandomPicker> soundPacks;

    public SoundPackManager(Context context) {
        this.assets = context.getAssets();
        this.soundPacks = new ArrayList<>();
        try {
            // Index 0 selects SoundTracks, and 1, the default, selects FlowerMomSound.
            int sound_index = AppHelper.getIntPref(context, "default_sound_index", 1);
            String folder_name = null;
            switch (sound_index) {
                case 0:
                    folder_name = "SoundTracks";
                    break;
                case 1:
                    folder_name = "FlowerMomSound";
                    break;

            }
            // Keying the cache on the version name makes a new app version rescan its assets
            // instead of reusing an older listing.
            String raw = AppHelper.getStringPref(context, AppHelper.getAppVersionName(context) + folder_name, "");
            if (raw.isEmpty()) {
                String[] file_list = assets.list(folder_name);
                JSONArray soundPackJSON = new JSONArray();
                // Cache shape is one object per subfolder, with sellerName holding the subfolder
                // name and a key named after the folder holding its file names.
                for (String file : file_list) {
                    JSONObject temp = new JSONObject();
                    JSONArray inner = new JSONArray();
                    String[] music_file = assets.list(folder_name + "/" + file);
                    temp.put("sellerName", file);
                    RandomPicker picker = new RandomPicker(file);
                    for (String sound : music_file) {
                        picker.addOption(sound);
                        inner.put(sound);
                    }
                    soundPacks.add(picker);
                    temp.put(folder_name, inner);
                    soundPackJSON.put(temp);
                }
                setLoaded(true);
                AppHelper.putStringPref(context, AppHelper.getAppVersionName(context) + folder_name, soundPackJSON.toString());
            } else {
                JSONArray soundPackJSON = new JSONArray(raw);
                for (int i = 0; i < soundPackJSON.length(); ++i) {
                    RandomPicker picker = new RandomPicker(soundPackJSON.getJSONObject(i).getString("sellerName"));
                    JSONArray sounds = soundPackJSON.getJSONObject(i).getJSONArray(folder_name);
                    for (int k = 0; k < sounds.length(); ++k) {
                        picker.addOption(sounds.getString(k));
                    }
                    soundPacks.add(picker);
                }
                setLoaded(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            Analytics.logEvent(context, "語音包初始化異常錯誤:" + e.getLocalizedMessage());
            setLoaded(false);
        }
    }

    /**
     * Builds the path folder/track/file from the matching pack; when several packs match, the last
     * one wins because the loop does not break.
     */
    public AssetFileDescriptor openSoundFd(String trackname, Context context) {
        AssetFileDescriptor fd = null;
        String soundResFilePath = "";

        // Normalization example: "A B/C" becomes "ABC", the same rule hasSoundPack applies, so
        // both compare against subfolder names the same way.
        if (trackname.contains(" ")) {
            trackname = trackname.replaceAll(" ", "");
        }
        if (trackname.contains("/")) {
            trackname = trackname.replaceAll("/", "");
        }
        try {
            RandomPicker target = null;
            for (int i = 0; i < soundPacks.size(); ++i) {
                if (soundPacks.get(i).getSource().equals(trackname)) {
                    target = soundPacks.get(i);
                }
            }

            // The folder is read from preferences again at call time rather than kept from the
            // constructor.
            int sound_index = AppHelper.getIntPref(context, "default_sound_index", 1);
            String folder_name = null;
            switch (sound_index) {
                case 0:
                    folder_name = "SoundTracks";
                    break;
                case 1:
                    folder_name = "FlowerMomSound";
                    break;
            }

            if (target != null) {
                soundResFilePath = folder_name + "/" + trackname + "/" + target.pickRandom();
            }

            fd = assets.openFd(soundResFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        return fd;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Stops at the first pack whose name equals the normalized track name.
     */
    public boolean hasSoundPack(String trackname) {
        boolean has = false;
        if (trackname.contains(" ")) {
            trackname = trackname.replaceAll(" ", "");
        }
        if (trackname.contains("/")) {
            trackname = trackname.replaceAll("/", "");
        }
        for (int i = 0; i < soundPacks.size(); ++i) {
            if (soundPacks.get(i).getSource().equals(trackname)) {
                has = true;
                break;
            }
        }
        return has;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}

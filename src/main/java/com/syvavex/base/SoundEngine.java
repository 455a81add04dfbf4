/*
 * Loads every sound asset into one SoundPool when the single enum instance is first used, and
 * plays sounds on a dedicated background thread. playSound filters each request. A non-GLOBAL
 * category is heard only while the game-table flag is set and its boolean preference is on, and a
 * sound whose file was skipped is dropped. Accepted requests are posted to the sound thread's
 * Handler with the pool's sound id as the message code, and handleMessage passes that id to
 * SoundPool.play. If a non-optional file cannot be loaded, construction fails with a
 * RuntimeException.
 */
package com.syvavex.base;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zenberel.utils.Log;

public enum SoundEngine {
    INSTANCE;
    
    /**
     * Each constant names a file under the asset folder sound. Its ordinal is its index into
     * soundIds. An optional file may be absent without stopping construction.
     */
    public enum Sound {
        FANFARE("fanfare.ogg", false), BELL("bell2.ogg", false), INFO(
                "drip1.ogg", false), COIN("clink.ogg", false), MOVE("ding1.ogg",
                false), DICE("dice.ogg", false), BEEP("alien1.ogg", false), ACT(
                "knock1.ogg", false), SHUFF1("shuffling1.ogg", true),
        SHUFF2("shuffling2.ogg", true), SHUFF3("shuffling3.ogg", true), SHUFF4(
                "shuffling4.ogg", true);
        
        private final String filename;
        
        private final boolean optional;
        
        Sound(String filename, boolean optional) {
            this.filename = filename;
            this.optional = optional;
        }
    };
    
    /**
     * key is the preference that switches a category on. GLOBAL has no key and skips both checks
     * in playSound, so its null key is never looked up.
     */
    public enum Category {
        GLOBAL(null),
        YOUR_MOVE("soundOnYourMovePref"),
        OPP_MOVE("soundOnOpponentMovePref"),
        JOIN_TABLE("soundOnJoiningPref"),
        INVITATION("soundOnInvationPref");
        
        private final String key;
        
        Category(String key) {
            this.key = key;
        }
    }
    
    public static SoundEngine getInstance() {
        return INSTANCE;
    }
    
    private SoundEngine() {
        AssetManager am = BaseApplication.getInstance().getAssets();
        // Java runs field initializers before this body, even though the fields are declared below
        // it, so pool and soundIds already exist here. soundIds[i] matches the Sound with ordinal
        // i.
        for (int i = 0; i < Sound.values().length; ++i) {
            Sound sound = Sound.values()[i];
            try {
                AssetFileDescriptor afd = am.openFd("sound/" + sound.filename);
                try {
                    soundIds[i] = pool.load(afd, 1);
                } finally {
                    // The descriptor is closed in finally, so it is released whether or not load
                    // throws.
                    afd.close();
                }
            } catch (Exception e) {
                // Any exception counts, whether the file is missing or load fails. A required
                // sound rethrows, and an optional one is marked so that playSound ignores it.
                if (!sound.optional) {
                    throw new RuntimeException("Cannot load sounds", e);
                } else {
                    Log.i("Skipping optional sound " + sound);
                    soundIds[i] = SOUND_NOT_LOADED;
                }
            }
        }
        soundThread = new HandlerThread("sound");
        soundThread.start();
        // The handler runs on the sound thread's looper, so messages are played one at a time away
        // from the caller's thread. It plays at full left and right volume, priority 0, no loop
        // and normal rate.
        soundHandler = new Handler(soundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int id = msg.what;
                pool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        };
        
    }
    
    private boolean gameTableVisible;
    
    /**
     * This marker is what playSound compares against before it queues anything.
     */
    private int SOUND_NOT_LOADED = Integer.MIN_VALUE;
    /**
     * At most 16 streams play at once, routed to the music stream, which matches the volume stream
     * TabBarActivity sets.
     */
    private SoundPool pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
    private int[] soundIds = new int[Sound.values().length];
    private HandlerThread soundThread;
    private Handler soundHandler;
    
    public void playSound(Sound sound, Category category) {
        // When gameTableVisible is false, only GLOBAL sounds get through. Even when it is true,
        // each other category also needs its preference, and an unset preference reads as false.
        if (gameTableVisible || category == Category.GLOBAL) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(BaseApplication.getInstance());
            
            if (category == Category.GLOBAL
                    || pref.getBoolean(category.key, false)) {
                int soundId = soundIds[sound.ordinal()];
                // An optional sound whose file was skipped is not played, and neither is one
                // picked by playRandomSound.
                if (soundId == SOUND_NOT_LOADED) {
                    return;
                }
                // Drop a pending play of the same sound before queueing it again
                soundHandler.removeMessages(soundId);
                soundHandler.sendEmptyMessage(soundId);
            }
        }
    }
    
    /**
     * Callers must pass at least one sound. Math.random is in [0,1), so the index runs from 0 to
     * length-1; for example, 4 sounds and 0.6 give floor(2.4) = 2. With no sounds the index 0 is
     * out of range.
     */
    public void playRandomSound(Category category, Sound... sounds) {
        int index = (int) Math.floor(Math.random() * sounds.length);
        playSound(sounds[index], category);
    }
    
    /**
     * @see #gameTableVisible
     */
    public boolean isGameTableVisible() {
        return gameTableVisible;
    }
    
    /**
     * @see #gameTableVisible
     */
    public void setGameTableVisible(boolean gameTableVisible) {
        this.gameTableVisible = gameTableVisible;
    }
}

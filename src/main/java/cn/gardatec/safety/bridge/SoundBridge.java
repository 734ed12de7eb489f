/*
 * Plays an alarm and a scan tone through one SoundPool. onCreate must run first to build the pool
 * and load both clips; each start method keeps the returned stream id so its matching stop method
 * can halt that stream.
 */
package cn.gardatec.safety.bridge;

import android.content.Context;
import android.media.SoundPool;

import com.zjeasy.nbpa.R;

public class SoundBridge extends BaseBridge {

    /***** 声音 access start ********/
    private SoundPool soundPool;
    private int soundId;
    private int streamId;
    private int soundScanId;
    private int streamScanId;

    public SoundBridge(Context context) {
        super(context);
    }

    public void onCreate() {
        // At most two streams at once, enough for the alarm and scan tone together.
        soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        soundId = soundPool.load(context, R.raw.alarm, 1);
        soundScanId = soundPool.load(context, R.raw.scan, 1);
    }

    public void startPlaySound(int loopNum) {
        // loopNum is the SoundPool loop count: 0 plays once, -1 loops until stopped. Starting
        // again overwrites streamId, so stop then halts only the newest stream.
        streamId = soundPool.play(soundId, 1, 1, 0, loopNum, 1);
    }

    public void stopPlaySound() {
        soundPool.stop(streamId);
    }

    public void startScanPlaySound(int loopNum) {
        streamScanId = soundPool.play(soundScanId, 1, 1, 0, loopNum, 1);
    }

    public void stopScanPlaySound() {
        soundPool.stop(streamScanId);
    }

    /***** 声音 access end ********/
}

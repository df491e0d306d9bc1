/*
 * Plays the game's music one track at a time through one shared static Player. playTrack reads the
 * whole track resource into a byte array sized from tracks, wraps it in a stream and starts a new
 * player. stopAndRelease stops that player and clears curIdx so any track can be loaded again.
 * saveMediaTime stores the position that resumeMusic later seeks to, so it should run before
 * pauseMusic.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private static byte[] data; //前面定义声音全局变量
    private static byte type;
    private static ByteArrayInputStream bais;
    public static Player player;
    private static boolean musicEnabled = true;
    private static String[] types = {
            "audio/x-tone-seq", "audio/midi", "audio/x-wav"
    };
    // 每首曲目两项：字节长度、types 中的格式下标
    private static int[] tracks = {
            20551, 1, 13427, 1, 15088, 1, 12322, 1, 5903, 1,
            19146, 1, 16315, 1, 11615, 1, 16161, 1, 701, 1
    };
    /**
     * -1 means no track is marked as playing.
     */
    private static int curIdx = -1;
    private static long lastPos;

    public static void playTrack(int idx) {
        if (musicEnabled && idx >= 0) {
            // Asking for the track already playing does nothing, so a running song is not
            // restarted.
            if (idx != curIdx) {
                stopAndRelease();
                System.out.println("------------>" + idx);
                try {
                    InputStream stream = "a".getClass().getResourceAsStream("/qu_" + idx + ".mid");
                    // Each track uses two entries at 2*idx and 2*idx+1; for idx 3 this reads
                    // tracks[6] = 12322 bytes and later tracks[7] = 1, which selects "audio/midi".
                    int length = tracks[idx << 1];
                    data = new byte[length];

                    int offset = 0;
                    int count;
                    // read may return fewer bytes than asked for, so the loop runs until length
                    // bytes are in place or the stream returns nothing more.
                    while (offset < length && (count = stream.read(data, offset, length - offset)) > 0) {
                        offset += count;
                    }
                    if (data != null) {

                        bais = new ByteArrayInputStream(data);
                        type = (byte) tracks[(idx << 1) + 1];
                        player = Manager.createPlayer(bais, types[type]);
                        player.setLoopCount(1);
                        // Track 8 overrides the single play set just above and loops without end.
                        if (idx == 8) {
                            System.out.println("不在游戏内！！");
                            //循环播放
                            player.setLoopCount(-1);
                        }
                    }

                    System.gc();
                } catch (Exception exception1) {
                    exception1.printStackTrace();
                }

                try {
                    if (player != null) {
                        player.realize();
                        player.prefetch();
                        player.start();
                        // curIdx is set only after start succeeds, so a failed start lets the same
                        // index be tried again.
                        curIdx = idx;
                    }
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
        }
    }


    public static void stopAndRelease() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                // Clearing curIdx lets the next playTrack reload even the same index.
                curIdx = -1;
                System.gc();
            }
        } catch (Exception exception1) {

        }
    }


    public static void pauseMusic() {
        try {
            if (player != null) {
                player.stop();
                System.out.println("停止音乐");
            }
        } catch (Exception exception1) {

        }
    }


    public static void resumeMusic() {
        try {
            if (player != null) {
                // lastPos stays 0 until saveMediaTime runs, so resuming without a save starts from
                // the beginning.
                player.setMediaTime(lastPos);
                player.start();
            }
        } catch (Exception exception1) {

        }
    }


    public static void saveMediaTime() {
        if (player != null) {
            // 记录播放位置
            lastPos = player.getMediaTime();
        }
    }
}

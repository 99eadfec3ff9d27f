// Stand-in for ijkplayer's native-library loader type (stubs/, written for this project: ijkplayer is not
// served). IjkMediaPlayer.loadLibrariesOnce takes one.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName);
}

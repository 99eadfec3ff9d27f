// Stand-in for ijkplayer's native-library loader type (stubs/, written for this project: ijkplayer is not
// served): the parameter type of IjkMediaPlayer.loadLibrariesOnce, to which the app passes null.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}

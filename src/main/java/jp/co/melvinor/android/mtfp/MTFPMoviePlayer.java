package jp.co.melvinor.android.mtfp;

import android.media.MediaPlayer;

/**
 * The movie player; MTFPMovieView reads its video size to fit the subtitles to the video.
 */
public class MTFPMoviePlayer extends MediaPlayer
{
}

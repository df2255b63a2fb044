/*
 * Draws subtitle text on a transparent TextureView sized to the view. Once the surface is
 * available, the listener hides and clears the view and sends an event through
 * MTFPJNI.notifyEvent. Callers then fill subtitle slots, set an orientation and a center offset,
 * and call update. update builds a matrix from the player's video size and the view size, clears
 * the canvas, and draws each non-empty slot with its font, size, colour, alignment and optional
 * shadow.
 */
package jp.co.melvinor.android.mtfp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.TextureView;

public class MTFPMovieView extends TextureView
{
	private final static String TAG = "MTFPMovieView";
	/**
	 * Queried on each update for the video width and height that set the scale.
	 */
	private MTFPMoviePlayer player;
	private Subtitle[] subtitles;
	private int subtitleCount;
	/**
	 * In update, 1, 2 and 3 mean 90, 180 and 270 degrees; any other value is drawn unrotated.
	 */
	private int orientation;
	private int subtitleCenterX;
	private int subtitleCenterY;
	
	/**
	 * One drawable slot. Null or empty text marks it unused, color holds packed ARGB, and
	 * alignment picks the anchor point used in update.
	 */
	private class Subtitle
	{
		String text;
		int x;
		int y;
		String fontFamily;
		float textSize;
		int color;
		boolean hasShadow;
		int alignment;
	}
	
	public MTFPMovieView(Context context, MTFPMoviePlayer player, int subtitleCount)
	{
		super(context);
		setSurfaceTextureListener(new SurfaceTextureListener()
		{

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height)
			{
				Log.debug(TAG, "MovieView texture available.");
				
				// Starts hidden and non-opaque, then is cleared to fully transparent, so nothing
				// shows until the view is made visible.
				setVisibility(INVISIBLE);
				setOpaque(false);
				Canvas canvas = lockCanvas();
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				unlockCanvasAndPost(canvas);
				
				// The event is named for this callback and carries one null parameter.
				MTFPEvent event = new MTFPEvent("MTFPMovieViewTextureAvailable", 1);
				event.setParameter(0, null);
				MTFPJNI.notifyEvent(event);
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
			{
				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height)
			{
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface)
			{
			}
		});
		
		this.player = player;
		// Every slot is created up front, so setSubtitle and update never meet a null entry.
		subtitles = new Subtitle[subtitleCount];
		for (int i = 0; i < subtitleCount; ++i)
		{
			subtitles[i] = new Subtitle();
		}
		this.subtitleCount = subtitleCount;
		
		orientation = 0;
		subtitleCenterX = 0;
		subtitleCenterY = 0;
	}	
	
	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}
	
	/**
	 * Fills slot i. size becomes a float, and r, g, b get full alpha, so 255, 128, 0 becomes
	 * opaque orange.
	 */
	public void setSubtitle(int i, String text, int x, int y, String fontFamily,
	                        int size, int r, int g, int b, boolean hasShadow, int alignment)
	{
		// Indexes at or above subtitleCount are only logged, and no slot changes.
		if (i < subtitleCount)
		{
			subtitles[i].text = text;
			subtitles[i].x = x;
			subtitles[i].y = y;
			subtitles[i].fontFamily = fontFamily;
			subtitles[i].textSize = size;
			subtitles[i].color = Color.argb(0xff, r, g, b);
			subtitles[i].hasShadow = hasShadow;
			subtitles[i].alignment = alignment;
		}
		else
		{
			Log.debug(TAG, "Invalid subtitle's index.");
		}
	}
	
	/**
	 * The offset is in subtitle space before rotation and scaling, and update adds it to the view
	 * center.
	 */
	public void setSubtitleCenter(int x, int y)
	{
		subtitleCenterX = x;
		subtitleCenterY = y;
	}
	
	/**
	 * Must run after the surface is available, since lockCanvas returns null before then.
	 */
	public void update()
	{
		final float viewW = getWidth();
		final float viewH = getHeight();
		final float orgVideoW = player.getVideoWidth();
		final float orgVideoH = player.getVideoHeight();
		final float videoW;
		final float videoH;
		float videoScale;
		final float angle;
		// For 90 and 270 degrees the view's height and width swap roles, so the fit is measured
		// against the rotated frame.
		switch (orientation)
		{
		case 1:
			angle = 90;
			videoW = viewH;
			videoH = viewW;
			break;
		case 2:
			angle = 180;
			videoW = viewW;
			videoH = viewH;
			break;
		case 3:
			angle = 270;
			videoW = viewH;
			videoH = viewW;
			break;
		default:
			angle = 0;
			videoW = viewW;
			videoH = viewH;
			break;
		}
		// Use the smaller of the two scales so the video fits inside the view.
		videoScale = videoW / orgVideoW;
		final float scaleH = videoH / orgVideoH;
		// Keeps the smaller scale. With a 1920x1080 view and 1280x720 video at orientation 1, the
		// scales are 1080/1280 ≈ 0.84 and 1920/720 ≈ 2.67, so 0.84 is used. At orientation 0 both
		// scales are 1.5.
		if (!(videoScale < scaleH))
		{
			videoScale = scaleH;
		}
		final float halfViewW = viewW / 2.0f;
		final float halfViewH = viewH / 2.0f;

		Canvas canvas = lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Matrix matrix = new Matrix();
		// Points are moved by the view center plus the offset, then rotated and scaled about the
		// center. With an offset of (10,0), 90 degrees and scale 2, subtitle (0,0) lands 20 pixels
		// below the center.
		matrix.setTranslate(halfViewW + subtitleCenterX, halfViewH + subtitleCenterY);
		matrix.postRotate(angle, halfViewW, halfViewH);
		matrix.postScale(videoScale, videoScale, halfViewW, halfViewH);
		canvas.setMatrix(matrix);
		// One Paint is reused for all slots; the shadow step changes its colour, so the slot's own
		// colour is set again before the main draw.
		Paint paint = new Paint();
		for (Subtitle subtitle : subtitles)
		{
			// Null or empty slots draw nothing.
			if (subtitle.text != null && subtitle.text.length() > 0)
			{
				paint.setTypeface(Typeface.create(subtitle.fontFamily, Typeface.NORMAL));
				paint.setTextSize(subtitle.textSize);
				final Rect textBounds = new Rect();
				// Measures the glyph box at this font and size; its width and centerX drive the
				// horizontal shift below.
				paint.getTextBounds(subtitle.text, 0, subtitle.text.length(), textBounds);
				
				float x = subtitle.x;
				float y = subtitle.y;
				// Alignments 2, 5 and 8 shift left by the full width so x marks the right edge; 1,
				// 4 and 7 shift by the bounds' centerX; others keep x as the left edge. For bounds
				// 0..100 at x=300, 2 starts at 200 and 1 starts at 250.
				switch (subtitle.alignment)
				{
				case 2:
					x -= textBounds.width();
					break;
				case 1:
				case 4:
				case 7:
					x -= textBounds.centerX();
					break;
				case 5:
				case 8:
					x -= textBounds.width();
					break;
				case 0:
				default:
					break;
				}
				
				// ascent is negative, so 0 to 2 move the baseline down by the full ascent and make
				// y the top, 3 to 5 move it by half that, and 6 to 8 leave y as the baseline.
				switch (subtitle.alignment)
				{
				case 3:
				case 4:
				case 5:
					y -= paint.ascent() / 2.0f;
					break;
				case 0:
				case 1:
				case 2:
					y -= paint.ascent();
					break;
				case 6:
				case 7:
				case 8:
				default:
					break;
				}
				
				// The black shadow is drawn one unit right and down before the text, so the text
				// covers it; the offset is in subtitle space and scales with the matrix.
				if (subtitle.hasShadow)
				{
					paint.setARGB(0xff, 0x00, 0x00, 0x00);
					canvas.drawText(subtitle.text, x + 1, y + 1, paint);
				}
				paint.setColor(subtitle.color);
				canvas.drawText(subtitle.text, x, y, paint);
			}
		}
		unlockCanvasAndPost(canvas);
	}
}

package jp.co.melvinor.android.mtfp;

import static jp.co.melvinor.android.mtfp.TestHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drawn for real (native graphics): the subtitles are found by their colours in the posted frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MTFPMovieViewTest
{
	private static final int WIDTH = 400;
	private static final int HEIGHT = 300;
	private static final int RED = Color.RED;
	private static final int GREEN = Color.GREEN;
	private static final int SHADOW = Color.BLACK;

	/**
	 * Fields rather than constants, so a test can change the size the player reports.
	 */
	private int videoWidth = WIDTH;
	private int videoHeight = HEIGHT;
	private MTFPMovieView view;

	@Before
	public void setUp()
	{
		MTFPActivity activity = startWithStorage();
		// The video's own size, which a MediaPlayer here cannot report.
		MTFPMoviePlayer player = new MTFPMoviePlayer()
		{
			@Override
			public int getVideoWidth()
			{
				return videoWidth;
			}

			@Override
			public int getVideoHeight()
			{
				return videoHeight;
			}
		};
		view = new MTFPMovieView(activity, player, 2);
		activity.addContentView(view, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
		idle();
		// Cleared so the tests see only the engine calls their own actions cause.
		MTFPJNI.calls.clear();
	}

	/** The bounds of the pixels of this colour. */
	private Rect ink(int color)
	{
		Bitmap frame = view.getBitmap();
		// Starts inverted so that the first match sets all four sides; with no match the bounds
		// stay empty and an empty Rect is returned.
		Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
		for (int y = 0; y < frame.getHeight(); y++)
		{
			for (int x = 0; x < frame.getWidth(); x++)
			{
				int p = frame.getPixel(x, y);
				// Opaque pixels within 60 of the colour on each channel, so antialiased edges
				// count only when close to it.
				if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60 && Math.abs(Color.blue(p) - Color.blue(color)) < 60)
				{
					bounds.set(Math.min(bounds.left, x), Math.min(bounds.top, y), Math.max(bounds.right, x + 1), Math.max(bounds.bottom, y + 1));
				}
			}
		}
		return bounds.isEmpty() ? new Rect() : bounds;
	}

	@Test
	public void textureAvailableClearsTheTextureAndTellsTheEngine() throws Exception
	{
		// Red is drawn first so that the clear can be seen.
		view.lockCanvas().drawColor(RED);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, WIDTH, HEIGHT);

		assertEquals(MTFPEvent.NO_TYPE, awaitEvent("MTFPMovieViewTextureAvailable").getParameterType(0));
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(ink(RED).isEmpty());
	}

	@Test
	public void subtitlesAreDrawnAlignedShadowedTurnedAndScaled()
	{
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, WIDTH, HEIGHT);
		// Top left of the text at (100, 100), with a shadow.
		view.setSubtitle(0, "Hello", -100, -50, "sans-serif", 24, 255, 0, 0, true, 0);
		// Bottom right of the text at (300, 200), without one.
		view.setSubtitle(1, "World", 100, 50, "sans-serif", 24, 0, 255, 0, false, 8);
		view.update();

		Rect hello = ink(RED);
		Rect world = ink(GREEN);
		Rect shadow = ink(SHADOW);
		assertTrue(hello.toString(), hello.left >= 100 && hello.left < 106 && hello.top >= 100 && hello.top < 110);
		assertTrue(world.toString(), world.right <= 300 && world.right > 294 && world.bottom <= 200 && world.bottom > 190);
		// The shadow sits one pixel right of and below the text.
		assertEquals(hello.right + 1, shadow.right);
		assertEquals(hello.bottom + 1, shadow.bottom);
		assertTrue("no shadow under World", shadow.right < world.left);
		int width = hello.width();

		// Turned a quarter, the text runs down the view, and the turned video fits at 3/4 size.
		view.setOrientation(1);
		view.update();
		assertTrue(ink(RED).height() > ink(RED).width());
		// A 400x300 video turned a quarter becomes 300x400; fitting it into 400x300 scales by
		// 300/400 = 0.75.
		assertEquals(width * 0.75f, ink(RED).height(), 2);

		// A video half the view's size doubles the text.
		view.setOrientation(0);
		videoWidth = WIDTH / 2;
		videoHeight = HEIGHT / 2;
		view.update();
		// A 200x150 video in a 400x300 view scales by 2, so the width doubles, within 4 px.
		assertEquals(2 * width, ink(RED).width(), 4);
	}
}

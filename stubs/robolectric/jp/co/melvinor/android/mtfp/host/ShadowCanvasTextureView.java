package jp.co.melvinor.android.mtfp.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

/**
 * Stand-in for the renderer behind a TextureView, which Robolectric does not have: lockCanvas()
 * gives a canvas on a bitmap of the view's size, and getBitmap() gives that bitmap as last drawn.
 */
@Implements(TextureView.class)
public class ShadowCanvasTextureView extends ShadowTextureView
{
	@RealObject
	private TextureView realView;
	private Bitmap bitmap;

	@Implementation
	protected Canvas lockCanvas()
	{
		int width = Math.max(1, realView.getWidth());
		int height = Math.max(1, realView.getHeight());
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
		{
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		return new Canvas(bitmap);
	}

	@Implementation
	protected Bitmap getBitmap()
	{
		// Live bitmap, not a copy like TextureView's; later draws change it.
		return bitmap;
	}
}

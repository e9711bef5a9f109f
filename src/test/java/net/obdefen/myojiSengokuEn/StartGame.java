package net.obdefen.myojiSengokuEn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the game as Android starts it, from the launcher the manifest names, with the game
 * server's stand-in running. Prints the texts the screen shows and saves a picture of it as
 * target/start.png. Run it with: mvn -q test -Dtest=StartGame
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame extends GameTest {

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.print(texts(screen));
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("Dialog over it:");
			System.out.print(texts(dialog.getWindow().getDecorView()));
		}
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}
}

package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host here: starts the launcher activity under Robolectric, opens the screen named by
 * -Dscreen (for example Audio143349) from it, with the host's part played by ScreenHost (the radio
 * stand-in, media info, the services run), prints the texts on screen and writes a PNG of the window
 * to target/. Run it with: mvn -q test -Dtest=AppHost [-Dscreen=Audio1433NN]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "");
		Activity shown = screen.isEmpty() ? Robolectric.setupActivity(MainActivity.class)
				: new ScreenHost().open(screen, new Intent()).get();
		shadowOf(Looper.getMainLooper()).idle();
		View decor = shown.getWindow().getDecorView();
		System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
		printTexts(decor);
		int width = shown.getResources().getDisplayMetrics().widthPixels;
		int height = shown.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", (screen.isEmpty() ? "home" : screen) + ".png");
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if(view.getVisibility() != View.VISIBLE)
			return;
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}

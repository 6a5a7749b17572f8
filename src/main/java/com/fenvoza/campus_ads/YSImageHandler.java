/*
 * Static bitmap helpers for avatars and backgrounds: masking to rounded or circular shapes,
 * bounded decoding and scaling, JPEG round trips, and a separable blur whose results are saved to
 * fixed files through YSFunctions.saveBitmap. Each bitmap transform returns a new bitmap and
 * leaves its input unchanged, except limteMaxSize, which returns the same object when it already
 * fits. The circle helpers chain: the sized overload crops to a centered square and scales it,
 * then delegates to the border overload. The blur splits pixels into RGB channel arrays, runs
 * blurChannel on each, and reassembles them with the original alpha.
 */
package com.fenvoza.campus_ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片处理：圆角、圆形头像、缩放、虚化等
 */
public class YSImageHandler {

	/**
	 * Per-process counter appended to generated file names, so two calls within the same second
	 * still differ; it is only changed inside the synchronized getFileName.
	 */
	private static int sFileIndex = 0;

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		// Only the alpha of this mask color matters: under SRC_IN the bitmap drawn next keeps its
		// own color wherever the rounded rectangle is opaque.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 读取输入流的全部数据
	 */
	public static byte[] readInputStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		// The stream is closed here, so callers must not read from it afterwards.
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * 圆形图片（取中间的正方形），borderWidth > 0 时加边框
	 */
	public static Bitmap toCircleBitmapWithBorder(Bitmap bitmap, float borderWidth, int borderColor) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Crops the centered square: for a 200x100 input, size is 100, left is 50 and top is 0, so
		// source columns 50..149 fill the output.
		int size = Math.min(w, h);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float r = size / 2f;
		// The filled circle is the mask; with SRC_IN the bitmap survives only inside it, leaving
		// the corners transparent.
		canvas.drawCircle(r, r, r, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (w - size) / 2;
		int top = (h - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		if (borderWidth > 0) {
			Paint paintBorder = new Paint();
			paintBorder.setAntiAlias(true);
			paintBorder.setStyle(Paint.Style.STROKE);
			paintBorder.setStrokeWidth(borderWidth);
			paintBorder.setColor(borderColor);
			// A stroke is centered on its path, so shrinking the radius by half the width keeps
			// the whole border inside the bitmap.
			canvas.drawCircle(r, r, r - borderWidth / 2, paintBorder);
		}
		return output;
	}

	/**
	 * 圆形图片，先缩放到 size x size 像素
	 */
	public static Bitmap toCircleBitmapWithBorder(Bitmap bitmap, int size, float borderWidth, int borderColor) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int n = Math.min(w, h);
		// A size of zero or less keeps the square at its own side length n.
		if (size <= 0)
			size = n;
		Bitmap square = Bitmap.createBitmap(bitmap, (w - n) / 2, (h - n) / 2, n, n);
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
		return toCircleBitmapWithBorder(scaled, borderWidth, borderColor);
	}

	/**
	 * 新的图片文件路径（在 SD 卡的应用目录下），每次调用都不相同
	 */
	public static synchronized String getFileName() {
		File dir = new File(YSStrings.SDPATH);
		if (!dir.exists())
			dir.mkdirs();
		sFileIndex++;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return YSStrings.SDPATH + "/IMG_" + sdf.format(new Date()) + "_" + sFileIndex + ".jpg";
	}

	/**
	 * 按比例缩小到不超过 maxWidth x maxHeight
	 */
	public static Bitmap limteMaxSize(Bitmap bitmap, int maxWidth, int maxHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Already within both limits, so the same bitmap is returned, not a copy.
		if (w <= maxWidth && h <= maxHeight)
			return bitmap;
		// The smaller ratio wins so both sides fit: 1000x500 with limits 400x400 gives scale 0.4
		// and 400x200. Math.max keeps each side at least 1 pixel.
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
	}

	/**
	 * 从文件读取图片，不超过 maxWidth x maxHeight，无法读取时返回 null
	 */
	public static Bitmap getBitmapFromFile(File file, int maxWidth, int maxHeight) {
		if (file == null || !file.exists())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight; no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int nSample = 1;
		// Doubles the sample size while one more halving would still reach either limit. For
		// 4000x3000 with 800x800 it goes 1, 2, 4 and stops because 500 and 375 are both under 800.
		// The decode is then about 1000x750, which limteMaxSize scales to 800x600.
		while (opts.outWidth / (nSample * 2) >= maxWidth || opts.outHeight / (nSample * 2) >= maxHeight)
			nSample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = nSample;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
		// Null when the file cannot be decoded as an image.
		if (bitmap == null)
			return null;
		return limteMaxSize(bitmap, maxWidth, maxHeight);
	}

	/**
	 * 缩放到 width x height，并按 quality 压缩为 JPEG
	 */
	public static Bitmap transImage(Bitmap bitmap, int width, int height, int quality) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encoding and decoding again bakes JPEG loss at the given quality (0-100) into the
		// returned bitmap.
		scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
		byte[] data = out.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 虚化用户头像，保存为背景
	 */
	public static void xuHuaUserBg(Bitmap bitmap) {
		YSFunctions.saveBitmap(fastblur(bitmap, 12), YSMacros.UserHeadPhotoBgFileXu);
	}

	/**
	 * 虚化默认背景并保存
	 */
	public static void xuHuaDefaultBg(Bitmap bitmap) {
		YSFunctions.saveBitmap(fastblur(bitmap, 12), YSMacros.UserHeadPhotoBgFileDefaultXu);
	}

	/**
	 * 模糊（stack blur：权重为三角形的模糊，由两次方框模糊实现），返回新图片
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		// Works on a mutable ARGB_8888 copy, so the caller's bitmap is untouched; a radius below 1
		// returns that copy unblurred.
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		int[][] channels = new int[3][w * h];
		for (int i = 0; i < pix.length; i++) {
			channels[0][i] = (pix[i] >> 16) & 0xff;
			channels[1][i] = (pix[i] >> 8) & 0xff;
			channels[2][i] = pix[i] & 0xff;
		}
		for (int c = 0; c < 3; c++)
			blurChannel(channels[c], tmp, w, h, radius);
		for (int i = 0; i < pix.length; i++) {
			// Alpha is carried over from the original pixel; only red, green and blue are
			// smoothed.
			pix[i] = (pix[i] & 0xff000000) | (channels[0][i] << 16) | (channels[1][i] << 8) | channels[2][i];
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// 先横向再纵向，每个方向：窗口 [i-r, i] 与 [i, i+r] 两次方框求和，即权重 r+1-|d| 的三角形
	private static void blurChannel(int[] data, int[] tmp, int w, int h, int r) {
		// Each boxLine pair sums r+1 samples twice, so the weights total (r+1)^2. For r=1 the
		// weights are 1, 2, 1 and div is 4. Dividing after the horizontal pass brings values back
		// to 0..255 before the vertical pass.
		int div = (r + 1) * (r + 1);
		for (int y = 0; y < h; y++) {
			// Row pass: start at the row's first index with step 1. The left window goes into tmp,
			// then the right window goes back into data.
			boxLine(data, tmp, y * w, 1, w, r, 0);
			boxLine(tmp, data, y * w, 1, w, 0, r);
		}
		for (int i = 0; i < data.length; i++)
			data[i] /= div;
		for (int x = 0; x < w; x++) {
			// Column pass: start at column x with step w to walk down the column.
			boxLine(data, tmp, x, w, h, r, 0);
			boxLine(tmp, data, x, w, h, 0, r);
		}
		for (int i = 0; i < data.length; i++)
			data[i] /= div;
	}

	// dst[i] = src[i-left] + ... + src[i+right]，越界处取边上的值
	private static void boxLine(int[] src, int[] dst, int start, int step, int len, int left, int right) {
		int sum = 0;
		for (int j = -left; j <= right; j++)
			sum += src[start + clamp(j, len) * step];
		for (int i = 0; i < len; i++) {
			dst[start + i * step] = sum;
			// Sliding window: add the element entering on the right and drop the one leaving on
			// the left, both clamped, so each output costs constant time.
			sum += src[start + clamp(i + right + 1, len) * step] - src[start + clamp(i - left, len) * step];
		}
	}

	private static int clamp(int i, int len) {
		// Out-of-range positions are pinned to the first or last element, so edge values repeat
		// instead of zeros being added.
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}

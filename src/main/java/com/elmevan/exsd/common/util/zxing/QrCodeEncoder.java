/*
 * Encodes text as a QR code, paints it into an ARGB bitmap of the requested size and writes that
 * bitmap to a PNG file, returning whether this succeeded.
 */
package com.elmevan.exsd.common.util.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成: 把文本编码为二维码并保存为 PNG 文件
 */
public class QrCodeEncoder {

	/**
	 * @return true when the PNG file was written
	 */
	public static boolean encodeToFile(String content, int width, int height, String path) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// Leaves a quiet zone of one module around the code.
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels are stored row by row: at width 200, pixel (3, 2) lands at index
					// 2*200+3 = 403. Set modules become opaque black and all others opaque white.
					pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			FileOutputStream out = new FileOutputStream(path);
			try {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure, from encoding to opening or writing the file, returns false instead of
			// throwing.
			return false;
		}
	}
}

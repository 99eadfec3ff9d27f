package com.fh.hdutil;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.jieli.lib.stream.util.Dbug;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/**
	 * The input bitmap is recycled, unless it comes back itself (same size, immutable), so callers
	 * must use only the result; null in gives null out.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		if (bm == null) {
			return null;
		}
		// 得到图片的宽，高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		if (newbm != bm) {
			bm.recycle();
		}
		return newbm;
	}
	
	/**
	 * Returns null for a null bitmap.
	 */
	public static byte[] bitmapCompress(Bitmap mBitmap){
		if(mBitmap == null){
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Dbug.i("BitmapUtil", "bitmap2Bytes start.");
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos); // 50表示JPEG压缩质量
		return baos.toByteArray();
	}
}

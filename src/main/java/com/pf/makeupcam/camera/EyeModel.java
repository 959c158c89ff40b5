/*
 * Loads the eye mask images for one eye feature into alpha-only byte arrays. The constructor asks
 * BeautyRegistry for the feature's masks, and filterMasks reduces them to at most two by position.
 * Each mask that remains is decoded at half size, cropped to 450x300, reduced to its alpha channel
 * and flattened by toAlphaBytes into maskImages. Slots left empty by failed decodes are filled
 * with zeroed 450x300 arrays, and the failure is reported together with each mask's source path. A
 * static cache separately decodes alpha masks from assets using the shared ALPHA_8 decode options.
 */
package com.pf.makeupcam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.pf.common.PfCommon;
import com.pf.common.cache.BitmapCache;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.BitmapRecycler;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.BitmapUtils;
import com.pf.ymk.model.YMKPrimitiveData.Mask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Backend model for eye related drawing
 */
public final class EyeModel {
	/**
	 * Public, mutable and shared by all instances.
	 */
	public static final PointF[] anchorPoints = new PointF[4];
	/**
	 * Used by alphaCache; ALPHA_8 asks the decoder for a bitmap with one alpha byte per pixel.
	 */
	static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	static {
		decodeOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
	}

	/**
	 * Encoded container for Assets/Texture, which
	 * groups all possible eye masks.
	 */
	public byte[][] maskImages;

	static {
		// Reference anchor point set
		anchorPoints[0] = new PointF(142.0f, 143.5f);
		anchorPoints[1] = new PointF(229.0f, 106.5f);
		anchorPoints[2] = new PointF(316.5f, 143.5f);
		anchorPoints[3] = new PointF(229.0f, 181.0f);
	}

	public EyeModel(String eyeFeatureId) {
		loadMasks(PfCommon.getContext(), eyeFeatureId);
	}
	
	private byte[][] getMaskImages() {
		return maskImages;
	}

	private void allocMaskImages(int maxLength) {
		maskImages = new byte[maxLength][];
	}
	
	private static class MalformedMaskException extends RuntimeException {
		MalformedMaskException(String eyeFeatureId, Collection<Mask> masks, String extra) {
			super(buildMessage(eyeFeatureId, masks, extra));
		}
		
		private static String buildMessage(String eyeFeatureId, Collection<Mask> masks, String extra) {
			return "Possible corrupt masks: id:" + eyeFeatureId + " masks:" + masks +" extra:"+extra;
		}
	}

	/**
	 * Keeps only UPPER, LOWER and NONE masks, one per position; when a position repeats, the last
	 * mask in the list wins, and NONE is dropped when UPPER is present. The result therefore never
	 * has more than two entries: all three positions leave UPPER and LOWER, and LOWER with NONE
	 * keeps both. Values come back in the enum's declaration order, not list order.
	 */
	public static Collection<Mask> filterMasks(List<Mask> masks) {
		Map<Mask.Position, Mask> maskMap = new EnumMap<>(Mask.Position.class);
		for (Mask mask : masks) {
			switch (mask.getPosition()) {
			case UPPER:
			case LOWER:
			case NONE:
				maskMap.put(mask.getPosition(), mask);
				break;

			default:
			}
		}

		if (maskMap.containsKey(Mask.Position.UPPER)) {
			if (maskMap.containsKey(Mask.Position.NONE)) {
				maskMap.remove(Mask.Position.NONE);
			}
		}

		return maskMap.values();
	}

	private void loadMasks(Context context, String eyeFeatureId) {
		Collection<Mask> masks = filterMasks(BeautyRegistry.getInstance().getMasks(eyeFeatureId));

		// filterMasks already returns at most two masks, so the cap leaves the size unchanged.
		allocMaskImages(Math.min(masks.size(), 2));

		// Advanced only on a successful decode, so a failed mask shifts the following images down
		// one slot and leaves the last slot null for checkAndFillImages.
		int index = 0;
		for (Mask mask : masks) {
			switch (mask.getPosition()) {
			case UPPER:
			case LOWER:
			case NONE:
				Bitmap bitmap = loadMaskBitmap(context, mask);
				if (bitmap != null) {
					// Only the alpha channel is kept, and the decoded bitmap is recycled right
					// after.
					Bitmap alpha = bitmap.extractAlpha();
					BitmapRecycler.recycle(bitmap);

					getMaskImages()[index] = toAlphaBytes(alpha);
					index++;
				}
				break;

			default:
				Log.e("EyeModel", "Unexpected position: " + mask.getPosition());
				break;
			}
		}

		// False means at least one slot was padded with zeros; the reported message lists every
		// mask source and whether that path exists as a file.
		if (!checkAndFillImages()) {
			Collection<String> messages = new ArrayList<>();
			for (Mask mask : masks) {
				messages.add("Mask src:" + mask.getSrc() + " file exists? " + new File(mask.getSrc()).exists());
			}
			Log.wtf("EyeModel", new MalformedMaskException(eyeFeatureId, masks, messages.toString()));
		}
	}

	static Bitmap loadMaskBitmap(Context context, Mask mask){
		  BitmapFactory.Options opt = new BitmapFactory.Options();
		  // A sample size of 2 asks for half the width and height; for example, a 900x650 source
		  // comes out 450x325 and takes the 25-line crop below.
		  opt.inSampleSize = 2;
		  opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
	      Bitmap bitmap = BitmapUtils.decodeBitmapWithOptions(context, mask.getSrc(), opt);
	       if (bitmap != null) {
	            // A 325-pixel-high mask has 25 extra lines on top, which are cropped off;
	            // any other size is cropped to 450x300 from the top-left corner.
	            if (bitmap.getWidth() != 450 || bitmap.getHeight() != 300) {
	                if (bitmap.getHeight() == 325) {
	                    bitmap = Bitmaps.cropTransformed(bitmap, 0, 25, 450, 300, null, true);
	                } else {
	                    bitmap = Bitmaps.cropTransformed(bitmap, 0, 0, 450, 300, null, true);
	                }
	            }
	        }
	       return bitmap;
	}

	/** Check & Fill unassigned images with dummy data */
	private boolean checkAndFillImages() {
		boolean isComplete = true;

		for (int i = 0; i < getMaskImages().length; i++) {
			if (getMaskImages()[i] == null) {
				Log.d("EyeModel", "Unassigned images[" + i + "]");
				// Zero bytes of the same 450x300 size as a cropped mask, so readers still get a
				// full-size image.
				getMaskImages()[i] = new byte[450 * 300];
				isComplete = false;
			}
		}
		return isComplete;
	}

	/**
	 * Returns one byte per pixel, row after row, with no padding. A bitmap is rejected only when
	 * it is not ALPHA_8 and each row holds more than one byte per pixel; for example, ARGB_8888 at
	 * width 450 has stride 1800, and 1800/450 = 4.
	 */
	public static byte[] toAlphaBytes(Bitmap bitmap) {
		Preconditions2.checkNotNull(bitmap, "bitmap is null!!!");
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
        int stride = bitmap.getRowBytes();
        if (bitmap.getConfig() != Bitmap.Config.ALPHA_8 && (stride / width) != 1) {
            throw new IllegalArgumentException("Unsupported bitmap!!! config=" + bitmap.getConfig() + ", stride=" + stride + ", width=" + width);
        }

        ByteBuffer out = ByteBuffer.allocate(stride * height);
        bitmap.copyPixelsToBuffer(out);

        byte[] rawAlphaBytes = out.array();
        if (width == stride) {
            return rawAlphaBytes;
        } else {
            // remove the padding at the end of each rows
            byte[] alphaBytes = new byte[width * height];
            // With width 450 and a padded stride of 452, row i is copied from offset 452*i to
            // offset 450*i, dropping two bytes per row.
            for (int i = 0; i < height; ++i) {
                System.arraycopy(rawAlphaBytes, i * stride, alphaBytes, i * width, width);
            }
            return alphaBytes;
        }
    }

	/**
	 * Keyed by asset path. On a miss, create decodes the asset with decodeOptions and keeps only
	 * its alpha channel, returning null when decoding fails.
	 */
	private static final BitmapCache<String> alphaCache = new BitmapCache(16 * 1024, "EyeModel") {
		@Override
		protected Object create(Object key) {
			return loadAlphaMask((String) key);
		}

		protected Bitmap loadAlphaMask(String file) {
			Bitmap bm = AssetUtils.decodeAsset(PfCommon.getContext().getAssets(), file, decodeOptions);
			Bitmap alpha = (bm != null ? bm.extractAlpha() : null);
			BitmapRecycler.recycle(bm);
			return alpha;
		}
	};
}

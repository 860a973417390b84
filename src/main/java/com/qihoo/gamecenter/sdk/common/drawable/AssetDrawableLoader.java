/*
 * Loads images packed into one asset file as Android drawables or raw bytes, picking for each
 * image the stored variant closest to the screen density. A packed int id holds four 4-bit density
 * fields, each with a presence bit, an index correction and a nine-patch flag. Its low 16 bits
 * give a base index into a table of big-endian int offsets at the head of the file. loadDrawable
 * decodes the id, maps the asset name to one that exists through resolveAssetName, slices the
 * image bytes out of the file, then decodes, caches and wraps the bitmap. The density fields and
 * the cache are static and filled by initDensity, which loadDrawable and readResourceBytes call
 * while targetDensity is still zero.
 */
package com.qihoo.gamecenter.sdk.common.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Assets图片加载器
 *
 */
public class AssetDrawableLoader {
	private static final String TAG = "GSDrawable";
	/**
	 * Bare names listed under the 360sdk_res asset folder; null until assetExists first lists
	 * them, and findMatchingAsset reads them afterwards.
	 */
	private static List resList = null;
	/**
	 * An empty value marks a name that could not be resolved; resolveAssetName ignores such
	 * entries and resolves the name again.
	 */
	private static HashMap mappedNames=null; //<assets下资源名,映射后的assets下资源名>
	/**
	 * Holds the bit 0x4 placed so that, after a densityShifts step and a further shift by 16, it
	 * lands on the presence bit of one density field of an id.
	 */
	private static int densityScale;
	/**
	 * Shift counts in 4-bit steps, ordered from the preferred density field to the least
	 * preferred; positive moves the test bit right, negative moves it left.
	 */
	private static int[] densityShifts;
	private static BitmapCache bitmapCache;
	/**
	 * Zero means initDensity has not run yet.
	 */
	private static int targetDensity;  //dpi

	/**
	 * Returns null when id is zero, the name can't be resolved, reading fails or the bytes don't
	 * decode.
	 */
	public static Drawable loadDrawable(Context context, String assetName, int id) {
		if (id == 0) {
			return null;
		}

		if (0 == targetDensity) {
			initDensity(context);
		}

		// If no field of the id has its presence bit, entry index 0 is read as a high-density
		// image that is not nine-patch.
		int density = DisplayMetrics.DENSITY_HIGH;
		int offset = 0;
		boolean matched = false;
		// Id fields: bits 28-31 high, 24-27 xhigh, 20-23 xxhigh, 16-19 xxxhigh; the first present
		// field in densityShifts order wins. On an xhigh screen, 0x400 with shift 0 gives 0x400 <<
		// 16 = 0x4000000, the xhigh bit; the last shift, -1, gives 0x4000 << 16 = 0x40000000, the
		// high bit.
		for (int i = 0; i < densityShifts.length; i++) {
			int densitySize = densityShifts[i] > 0 ? (densityScale >> (densityShifts[i] << 2)) : (densityScale << (-densityShifts[i] << 2));
			densitySize <<= 16;
			if ((id & densitySize) == densitySize) {
				int offsetMask = (1 << 16) - 1;
				// 低2位为偏移修正，第4位标记.9图
				int flags;
				// The field holding the test bit sets the source density and which flags are read;
				// the high field is the else case.
				if ((0xf000000 & densitySize) == densitySize) {
					density = DisplayMetrics.DENSITY_XHIGH;
					flags = id >> 24;
				} else if ((0xf00000 & densitySize) == densitySize) {
					density = DisplayMetrics.DENSITY_XXHIGH;
					flags = id >> 20;
				} else if ((0xf0000 & densitySize) == densitySize) {
					density = DisplayMetrics.DENSITY_XXXHIGH;
					flags = id >> 16;
				} else {
					flags = id >> 28;
				}
				// Example: id 0x4D000010 on an xhigh screen gives flags 0x4D, offset 0x10 + 1 =
				// 17, and bit 0x8 is set, so the image is treated as nine-patch.
				offset = (id & offsetMask) + (flags & 0x03);
				matched = (flags & 0x08) == 0x08;
				break;
			}
		}

		// The entry index is part of the key, so each variant of one image is cached apart.
		Bitmap bitmap = bitmapCache.get(assetName + offset);

		if (bitmap == null) {
			long startTime=System.currentTimeMillis();
			assetName = resolveAssetName(context, assetName);
			Logger.debug(TAG, "检查名耗时："+(System.currentTimeMillis()-startTime));
			if (TextUtils.isEmpty(assetName)) {
				return null;
			}
			Logger.debug(TAG, "" + assetName);
			DataInputStream dataInputStream = null;
			try {
				InputStream inputStream = context.getAssets().open(assetName);
				dataInputStream = new DataInputStream(inputStream);
				// Entry n runs from the offset in slot n to the offset in slot n+1. After skipping
				// n slots and reading two ints the stream sits at n*4+8, so gap is the rest of the
				// way to the image. For n = 17 it reads the ints at bytes 68 and 72, then skips
				// start - 76.
				dataInputStream.skip(offset * 4);
				int start = dataInputStream.readInt();
				int end = dataInputStream.readInt();
				int length = end - start;
				int gap = start - (offset * 4 + 8);
				dataInputStream.skip(gap );
				byte[] bytes = new byte[length];
				int offsetInput = 0;
				int needRead = length;
				// read may return fewer bytes than asked, so it loops until length bytes are in or
				// the stream ends.
				while (true) {
					int readCount = dataInputStream.read(bytes, offsetInput,
							needRead);
					if (-1 == readCount) {
						break;
					}
					offsetInput += readCount;
					if (offsetInput == length) {
						break;
					} else {
						needRead = needRead - readCount;
					}
				}
				// With both densities set, BitmapFactory scales the bitmap; a 400 dpi screen falls
				// to the default order, so a high (240) variant is scaled by 400/240.
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inTargetDensity = targetDensity;
				option.inDensity = density;
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						option);
				if (bitmap != null) {
					bitmapCache.put(assetName+offset, bitmap);
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally {
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (Exception e) {
						Logger.error(TAG, e.toString());
					}
				}
			}
		}

		// The stretch data comes from the chunk BitmapFactory kept with the bitmap, and the
		// content padding is read out of that same chunk.
		if (matched) {
			byte[] np = bitmap.getNinePatchChunk();
			Rect padding = new Rect();
			readPadding(np, padding);
			return new NinePatchDrawable(context.getResources(), bitmap, np,
					padding, null);
		} else {
			return new BitmapDrawable(context.getResources(), bitmap);
		}

	}

	/**
	 * Picks the entry with the same field search and offset rule as loadDrawable, but returns its
	 * raw bytes without name resolution, caching or decoding; null when id is zero or reading
	 * fails.
	 */
	public static byte[] readResourceBytes(Context context, String assetName,
			int id) {
		if (0 == targetDensity) {
			initDensity(context);
		}

		if (id == 0) {
			return null;
		}

		int offset = 0;
		for (int i = 0; i < densityShifts.length; i++) {
			// densitySize is a long here, so id is widened to long for the mask test and the masks
			// carry an L suffix.
			long densitySize = densityShifts[i] > 0 ? (densityScale >> (densityShifts[i] << 2)) : (densityScale << (-densityShifts[i] << 2));
			densitySize <<= 16;
			if ((id & densitySize) == densitySize) {
				int offsetMask = (1 << 16) - 1;
				// Starts with the high field's flags; the branches below replace them when the
				// test bit lies in another field.
				int flags = id >> 28;
				if ((0xf000000L & densitySize) == densitySize) {
					flags = id >> 24;
				} else if ((0xf00000L & densitySize) == densitySize) {
					flags = id >> 20;
				} else if ((0xf0000L & densitySize) == densitySize) {
					flags = id >> 16;
				}
				offset = (id & offsetMask) + (flags & 0x03);
				break;
			}
		}
		DataInputStream dataInputStream = null;
		try {
			InputStream inputStream = context.getAssets().open(assetName);
			dataInputStream = new DataInputStream(inputStream);
			dataInputStream.skip(offset * 4);
			int start = dataInputStream.readInt();
			int end = dataInputStream.readInt();
			int length = end - start;
			int gap = start - (offset * 4 + 8);
			dataInputStream.skip(gap );
			byte[] bytes = new byte[length];
			int offsetInput = 0;
			int needRead = length;

			while (true) {
				int readCount = dataInputStream.read(bytes, offsetInput,
						needRead);
				if (-1 == readCount) {
					break;
				}
				offsetInput += readCount;
				if (offsetInput == length) {
					break;
				} else {
					needRead = needRead - readCount;
				}
			}
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Exception e) {
					Logger.error(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Records the screen dpi and picks a field order starting at the field for that density;
	 * unknown densities use the high-density order. The cache is made only on the first call.
	 */
	public static void initDensity(Context context) {
		targetDensity = context.getResources().getDisplayMetrics().densityDpi;
		switch (targetDensity) {
		// Low and medium use larger scales with larger shifts, which land on the same four bits in
		// the same order as high.
		case DisplayMetrics.DENSITY_LOW:
			densityScale = 4194304;
			densityShifts = new int[] { 2, 3, 4, 5 };
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			densityScale = 262144;
			densityShifts = new int[] { 1, 2, 3, 4 };
			break;
		// 0x4000 with shifts 0 to 3 tests 0x40000000, 0x4000000, 0x400000, 0x40000: high, xhigh,
		// xxhigh, xxxhigh.
		case DisplayMetrics.DENSITY_HIGH:
			densityScale = 16384;
			densityShifts = new int[] { 0, 1, 2, 3 };
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			densityScale = 1024;
			densityShifts = new int[] { 0, 1, 2, -1 };
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			// Order xxhigh, xhigh, xxxhigh, high: 0x40 shifted by 0, left 4, right 4, then left 8
			// bits.
			densityScale = 64;
			densityShifts = new int[] { 0, -1, 1, -2 };
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			densityScale = 4;
			densityShifts = new int[] { 0, -1, -2, -3 };
			break;
		default:
			densityScale = 16384;
			densityShifts = new int[] { 0, 1, 2, 3 };
			break;
		}
		
		if (bitmapCache == null) {
			int maxSize = (int) Runtime.getRuntime().maxMemory() / 3;
			bitmapCache = new BitmapCache(maxSize);
		}
	}

	/**
	 * In a nine-patch chunk the left, right, top and bottom padding are little-endian ints
	 * starting at byte 12, so data must hold at least 28 bytes.
	 */
	public static void readPadding(byte[] data, Rect outputPadding) {
		outputPadding.left = readLeInt(data, 12);
		outputPadding.right = readLeInt(data, 16);
		outputPadding.top = readLeInt(data, 20);
		outputPadding.bottom = readLeInt(data, 24);
	}

	private static int readLeInt(byte data[], int off) {
		// Masks each byte with 0xff so negative bytes don't sign-extend into higher bits.
		return (0xff & data[off + 0]) | ((0xff & data[off + 1]) << 8)
				| ((0xff & data[off + 2]) << 16)
				| ((0xff & data[off + 3]) << 24);
	}
	
	/**
	 * 为View设置按状态切换的背景
	 */
	public static void applyStateBackground(Context ctx, View view,
			int normalDrawId, int pressedDrawId, int fDrawId) {
		// A failure while loading or building is logged and leaves the view's background as it
		// was.
		try {
			Drawable normalDrawable = AssetDrawableLoader.loadDrawableById(ctx,
					normalDrawId);
			Drawable pressedDrawable = AssetDrawableLoader.loadDrawableById(
					ctx, pressedDrawId);
			Drawable fDrawable = AssetDrawableLoader.loadDrawableById(ctx,
					fDrawId);

			// StateListDrawable uses the first set that matches. Enabled and pressed or focused
			// shows the pressed image, other enabled states the normal one, and focused while
			// disabled the pressed one. The empty set catches the rest, which is disabled and not
			// focused.
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled },
					pressedDrawable);
			stateListDrawable.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_focused },
					pressedDrawable);
			stateListDrawable
					.addState(new int[] { android.R.attr.state_enabled },
							normalDrawable);
			stateListDrawable
					.addState(new int[] { android.R.attr.state_focused },
							pressedDrawable);
			stateListDrawable.addState(new int[] {}, fDrawable);
			AssetDrawableLoader.setBackground(view, stateListDrawable);
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}
	}

    /**
     * 为View设置背景
     */
    public static void setBackground(View view, Drawable drawable) {
    	view.setBackgroundDrawable(drawable);
    }

    public static Drawable loadDrawableById(Context ctx, int drawId) {
    	// Every id is read from the one fixed packed file below.
    	if (drawId == 0) {
			return null;
		}
		final String AssetDrawableLoader_DEFAULT_NAME="360sdk_res/res_772_5.dat";
		return AssetDrawableLoader.loadDrawable(
				ctx,
				AssetDrawableLoader_DEFAULT_NAME,
				drawId);
    }

	/**
	 * 判断asset目录下名为filename的文件或目录是否存在
	 */
	private static boolean assetExists(Context context, String filename)  {
		{
           Logger.debug(TAG, "========isResExist========" + filename);
           boolean isExist = false;
           // A failed or empty listing leaves an empty list, which the size check below lists
           // again.
           if(resList==null){
           	resList = new ArrayList();
   			try {
   				resList = Arrays.asList(context.getAssets().list("360sdk_res"));
   			} catch (IOException e) {
   				e.printStackTrace();
   			}
           }
			if(resList.size()<=0){//列表为空时重新读取
				try {
					resList = Arrays.asList(context.getAssets().list("360sdk_res"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Logger.debug(TAG, "========resList size========" + resList.size());
   			try {
   				// filename is compared with bare names in the folder, without the 360sdk_res
   				// prefix; a null name finds nothing.
   				if (resList.contains(filename)) {
   					isExist = true;
   				}
   			} catch (Exception e) {

   			}
           return isExist;
		}
	}
	/**
	 * Returns the first listed asset whose third underscore part matches the given name's, so
	 * res_772_5.dat matches a listed res_900_5.dat. It needs resList filled by assetExists, which
	 * resolveAssetName calls first.
	 */
	private static String findMatchingAsset(String fallbackFilename) {
		String resID="";
		resID = parseResName(fallbackFilename);
		Logger.debug(TAG, "========getListResName start========:" + resID);
		Logger.debug(TAG, "========getListResName resList========:" + resList);
		if (resList == null || resList.size() < 1 || TextUtils.isEmpty(resID)) {
			return null;
		} else {
			Logger.debug(TAG, "========getListResName 查找========");
			for (int k = 0; k < resList.size(); k++) {
				String filename = (String) resList.get(k);
				String localResID = parseResName(filename);
				if (resID.equals(localResID)) {
					Logger.debug(TAG, "========getListResName 查找到了本地资源========：" + filename);
					return filename;
				}
			}
		}
		return null;
	}

	/**
	 * 解析出文件名中的资源ID，即res_xxx_id.extension 中的id
	 */
	private static String parseResName(String filename){
		// Accepts only names longer than 10 characters with one dot, a dat extension in any case
		// and three underscore parts starting with res; the middle part is not checked.
		// res_772_5.dat gives 5, res_772.dat gives null.
		if (TextUtils.isEmpty(filename)) {
			return null;
		}else if(filename.length()>10){
			String[] filenameSplit = filename.split("\\.");
			if (filenameSplit != null && filenameSplit.length == 2) {
				String extension = filenameSplit[1];//后缀扩展名
				if(TextUtils.isEmpty(extension)){
					return null;
				}else if(extension.compareToIgnoreCase("dat")==0){
					String nameBody = filenameSplit[0];
					if(TextUtils.isEmpty(nameBody)){
						return null;
					}else {
						String[] nameBodySplit = nameBody.split("_");
						if(nameBodySplit.length!=3){
							return null;
						}
						String start = nameBodySplit[0];
						String density = nameBodySplit[1];
						String id = nameBodySplit[2];
						if(!"res".equals(start)){
							return null;
						}
						if(!TextUtils.isEmpty(id)){
							return id;
						}else{
							return null;
						}
					}
				}else{
					return null;
					//扩展名不符，返回null
				}
			}
		}
		return null;
	}

	/**
	 * <p>
	 * 如果在assets目录下，存在指定名称的资源文件filename，则直接返回filename
	 * <p>
	 * 如果不存在filename资源文件，则从assets文件列表中查找资源ID相同的资源文件名，并返回
	 * 
	 * @param context
	 * @param filename
	 * @return 如果filename存在返回filename，否则返回assets文件列表中符合格式的资源文件名，都不存在返回null
	 */
	public static String resolveAssetName(Context context,
			String filename){
		{
	           String ret="";
	           Logger.debug(TAG, "========assetResIsExist start========："+filename);
	        if(mappedNames==null){
	        	mappedNames=new HashMap();
	        }
			
			// Only a non-empty mapping counts as a hit.
			if(mappedNames.containsKey(filename) && !TextUtils.isEmpty((String)mappedNames.get(filename))){
				ret=(String)mappedNames.get(filename);
				Logger.debug(TAG, filename+",映射过，并且映射后的值为："+ret);
				return ret;
			}
			Logger.debug(TAG, filename+",没有映射过，判断是否在本地存在，存在直接映射");
			
			String assetfilename = filename;
			if (!TextUtils.isEmpty(filename)
					&& filename.startsWith("360sdk_res/")) {
				// The prefix is removed only for a path of exactly two segments, because the
				// listing holds bare names.
				String[] splits = assetfilename.split("/");
				if (splits.length == 2) {
					assetfilename = splits[1];
				}
			}
			Logger.debug(TAG, "========assetResIsExist filename========" + assetfilename);
			if (assetExists(context, assetfilename)) {
				// The name maps to itself, folder prefix included.
				mappedNames.put(filename, filename);
				Logger.debug(TAG, filename+",本地存在，直接映射");
				return filename;
			}else {
				Logger.debug(TAG, "========不存在，重新读取母包版本号，重新查找下映射资源========");
				String fallbackFilename = findMatchingAsset(assetfilename);
				Logger.debug(TAG, "========本地现有映射编号资源========" + fallbackFilename);
				if (assetExists(context, fallbackFilename)) {
					ret = "360sdk_res/" + fallbackFilename;
					Logger.debug(TAG, "========本地现有编号资源存在 并映射成功，返回名========:"+ret);
					mappedNames.put(filename, ret);
					return ret;
				} else{
					// Stores the empty ret, which the check above skips, so this name is resolved
					// again on the next call.
					mappedNames.put(filename, ret);
					Logger.debug(TAG, "========本地现有编号资源不存在========");
				}
			}
			return null;
		}
	}
}

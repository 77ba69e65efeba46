/*
 * Static helpers for a Bluetooth tracker app: hex and bit conversions, AES encryption, a phone
 * identity kept in shared preferences, images stored in the app-private "imageDir" directory,
 * parsing of scan-report JSON into names, coordinates, addresses and time strings, and Android
 * intents and system checks. Helpers that need a Context but take none get the application context
 * from FacebookSdk.getApplicationContext(). getDeviceIdentifier writes the PhoneSP value that
 * getPhoneUniqueId reads, and both scan-time formatters call it to compare a report's sender with
 * this phone. Those formatters also write shared AppState fields as a side effect.
 */
package com.norterix.tracmo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.constant.G3UtilsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class TracMoUtils {

	/**
	 * Tag for the direct Log.i calls and for the logging hooks below.
	 */
	private static final String logTag = "t";

	/**
	 * Indexed by a nibble value 0 to 15.
	 */
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes two uppercase characters per byte, high nibble first; an empty array gives "".
	 */
	public static String bytesToHex(byte[] data) {
		final char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking makes the value 0 to 255; for byte -91 (0xA5) v is 165, giving
			// HEX_DIGITS[10] 'A' then HEX_DIGITS[5] '5'.
			final int v = data[i] & 0xFF;
			chars[i * 2] = HEX_DIGITS[v >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * True when either the GPS or the network provider is enabled; the same check as
	 * isGpsOrNetworkEnabled.
	 */
	public static boolean isLocationServiceOn(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static String getDeviceIdentifier() {
		SharedPreferences sp = FacebookSdk.getApplicationContext().getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
		String emailAddress = sp.getString("email", "");
		String deviceIdentifier = emailAddress + android.os.Build.MODEL;
		deviceIdentifier = deviceIdentifier.replaceAll("\\s+", "");
		if (com.norterix.tracmo.BrandKeys.brandKey.equals(com.norterix.tracmo.TracMoApp.flavorSuffix)) {
			deviceIdentifier = deviceIdentifier + ":" + com.norterix.tracmo.BrandKeys.brandKey;
		}
		// With no saved email the identifier has no "@" and is not persisted, so getPhoneUniqueId
		// keeps its earlier value or null.
		if (deviceIdentifier.contains("@")) {
			savePhoneUniqueId(deviceIdentifier);
		}
		Log.i(logTag, deviceIdentifier);
		return deviceIdentifier;
	}

	/**
	 * Adds the bytes as signed values and keeps the low 8 bits, which equals the unsigned sum
	 * modulo 256; {0x01, 0xFF} adds 1 and -1 and gives {0x00}.
	 */
	public static byte[] checksum(byte[] data) {
		int checksum = 0;
		for (byte b : data) {
			checksum += (int) b;
		}
		return new byte[] { (byte) (checksum & 0xFF) };
	}

	/**
	 * Null until getDeviceIdentifier has saved an identifier containing "@".
	 */
	public static String getPhoneUniqueId() {
		SharedPreferences sp = FacebookSdk.getApplicationContext().getSharedPreferences("PhoneSP", Context.MODE_PRIVATE);
		return sp.getString("PhoneUniqueId", null);
	}

	/**
	 * Reads phone_name from the nested reason_data object; a missing phone_name gives "" from
	 * optString, while invalid JSON or a missing reason_data throws inside the try and returns
	 * null. Same logic as extractPhoneName.
	 */
	public static String getPhoneNameFromJson(String reasonData) {
		String phone_name = null;
		try {
			JSONObject reasonDataObj = new JSONObject(reasonData);
			phone_name = reasonDataObj.optJSONObject("reason_data").optString("phone_name");
		} catch (Exception e) {
		}
		return phone_name;
	}

	/**
	 * Blocking network download; the bitmap is recycled after it is written, since only the stored
	 * file is kept.
	 */
	public static void downloadAndSaveImage(String url, String imageName) {
		Bitmap bitmap = downloadImage(url);
		if (bitmap != null) {
			saveImageToStorage(imageName, bitmap);
			bitmap.recycle();
		}
	}

	public static boolean isValidEmail(String email) {
		String emailPatternStr = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern emailPattern = Pattern.compile(emailPatternStr);
		Matcher emailMatcher = emailPattern.matcher(email);

		return emailMatcher.matches();
	}

	/**
	 * A missing file raises FileNotFoundException, an IOException, and undecodable data makes
	 * decodeStream return null; both give a null result.
	 */
	public static Bitmap loadImageFromStorage(String picName) {
		logInfo(logTag, "loadImageFromStorage: " + picName);
		ContextWrapper cw = new ContextWrapper(FacebookSdk.getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

		Bitmap b = null;
		try {
			File f = new File(directory, picName);
			try (FileInputStream fis = new FileInputStream(f)) {
				b = BitmapFactory.decodeStream(fis);
			}
		} catch (IOException e) {
			logError(logTag, e.toString() + "loadImageFromStorage");
		}
		return b;
	}

	/**
	 * apply() writes to disk asynchronously, but getPhoneUniqueId sees the new value at once.
	 */
	private static void savePhoneUniqueId(String deviceIdentifier) {
		SharedPreferences sp = FacebookSdk.getApplicationContext().getSharedPreferences("PhoneSP", Context.MODE_PRIVATE);
		sp.edit().putString("PhoneUniqueId", deviceIdentifier).apply();
	}

	/**
	 * From API 22 removeAllCookies plus flush clears and persists; below that the
	 * CookieSyncManager start, remove, stop, sync sequence is used, and only that branch uses the
	 * context.
	 */
	public static void clearCookies(Context context) {
		if (Build.VERSION.SDK_INT >= 22) {
			logInfo(logTag, "Using clearCookies code for API >=" + 22);
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			logInfo(logTag, "Using clearCookies code for API <" + 22);
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	public static void launchAppOrMarket(Context context, String packageName) {
		logInfo(logTag,"");
		try {
			//Launch App
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
		} catch (Exception e) {
			logError(logTag, e.toString());
			//Launch Market
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			// NEW_TASK lets this start from a non-Activity context; an exception from this second
			// startActivity is not caught here and reaches the caller.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * False when the service is missing or there is no active network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return false;
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static void openMapsNavigation(Context context, String address) {
		// The address is concatenated as given into the daddr query.
		String daddr = "http://maps.google.com/maps?daddr=" + address;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(daddr));

		context.startActivity(intent);
	}

	public static String extractPhoneName(String reasonData) {
		String phone_name = null;
		try {
			JSONObject reasonDataObj = new JSONObject(reasonData);
			phone_name = reasonDataObj.optJSONObject("reason_data").optString("phone_name");
		} catch (Exception e) {
		}
		return phone_name;
	}

	/**
	 * Coordinates are read from the top-level object; a missing key gives "" from optString,
	 * Double.valueOf throws, and the result is null.
	 * {"gps_latitude":"25.5","gps_longitude":"121.5"} gives LatLng(25.5, 121.5).
	 */
	public static LatLng parseLatLng(String body) {
		LatLng latLng = null;
		try {
			JSONObject bodyObj = new JSONObject(body);
			latLng = new LatLng(Double.valueOf(bodyObj.optString("gps_latitude")), Double.valueOf(bodyObj.optString("gps_longitude")));
		} catch (Exception e) {
		}
		return latLng;
	}

	/**
	 * With PKCS7 padding the output is the input length rounded up to the next multiple of 16,
	 * adding a full block when already aligned: 5 bytes give 16, 16 bytes give 32. The key must be
	 * 16, 24 or 32 bytes or init throws.
	 */
	public static byte[] encryptAes(byte[] key, byte[] data) throws Exception {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		return cipher.doFinal(data);
	}

	public static void openUrl(Context context, String urlString) {
		Uri url = Uri.parse(urlString);
		Intent browseIntent = new Intent(Intent.ACTION_VIEW, url);
		context.startActivity(browseIntent);
	}

	public static boolean isGpsOrNetworkEnabled(Context context) {
		LocationManager locationManager = (LocationManager)
				context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Drops the first 8 characters of pic, turns every "/" into "_" and reads from preset_icon/,
	 * e.g. "12345678a/b.png" opens "preset_icon/a_b.png"; null or shorter input returns null
	 * without touching assets.
	 */
	public static Bitmap loadBitmapFromAsset(String pic) {
		Bitmap bitmap = null;
		if (pic != null && pic.length() >= 8) {
			String path = "preset_icon/" + pic.substring(8).replace("/", "_");
			logInfo(logTag, "getBitmapFromAsset: " + path);
			Context context = FacebookSdk.getApplicationContext();
			ContextWrapper cw = new ContextWrapper(context);
			AssetManager assetManager = cw.getAssets();
			InputStream istr;
			try {
				istr = assetManager.open(path);
				try {
					bitmap = BitmapFactory.decodeStream(istr);
				} finally {
					// Closing in finally releases the asset stream even if decoding throws.
					istr.close();
				}
			} catch (IOException e) {
				logError(logTag, e.toString());
			}
		}
		return bitmap;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Manufacturer and model joined by one space.
		return manufacturer + " " + model;
	}

	/**
	 * Any failure, including a bad URL or an IOException from getInputStream, is logged through
	 * the no-op hook and yields null.
	 */
	public static Bitmap downloadImage(String path) {
		logInfo(logTag, "getImageFromCloud: " + path);
		Bitmap bitmap = null;
		try {
			URL url = new URL(path);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				InputStream in = urlConnection.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			logError(logTag, e.toString());
		}
		return bitmap;
	}

	/**
	 * Keeps bits 0 to 7: 0x1234 gives 0x34.
	 */
	public static byte lowByte(int hex) {
		return (byte) (hex & 0xFF);
	}

	/**
	 * Keeps bits 8 to 15 after the cast: 0x1234 gives 0x12, and 0x12345 shifts to 0x123 and casts
	 * to 0x23.
	 */
	public static byte highByte(int hex) {
		return (byte) (hex >> 8);
	}

	/**
	 * Same output as bytesToHex; single-digit results from toHexString are padded with "0", so
	 * {0x0A, 0xFF} gives "0AFF".
	 */
	public static String toHexUpper(byte[] arr) {
		StringBuffer strbuf = new StringBuffer(arr.length * 2);
		String intStr;
		int i;

		for (i = 0; i < arr.length; i++) {
			intStr = Integer.toHexString(arr[i] & 0xFF);
			if (intStr.length() == 1)
				strbuf.append("0");
			strbuf.append(intStr);
		}

		return strbuf.toString().toUpperCase();
	}

	/**
	 * gps_address comes from reason_data, but the fallback coordinates come from the top level. If
	 * reverse geocoding throws, the empty string read from gps_address is returned; if it finds
	 * nothing, null is returned.
	 */
	public static String getGpsAddressFromJson(Context context, String body) {
		String address = "";
		try {
			JSONObject bodyObj = new JSONObject(body);
			address = bodyObj.getJSONObject("reason_data").optString("gps_address");
			if (address.isEmpty()) {
				Location location = new Location("old");
				location.setLongitude(Double.parseDouble(bodyObj.optString("gps_longitude")));
				location.setLatitude(Double.parseDouble(bodyObj.optString("gps_latitude")));
				address = getAddressFromLocation(context, location);
			}
		} catch (Exception e) {
		}
		return address;
	}

	/**
	 * Resets AppState.debugMode, then reports elapsed time since scaned_at as whole days, else
	 * whole hours, else minutes. A difference of 90,061,000 ms gives 1 day; a missing scaned_at
	 * reads as 0, so the days branch returns.
	 */
	public static String formatTimeSinceScan(Context context, String reasonData) {
		long now = System.currentTimeMillis();
		com.norterix.tracmo.constant.AppState.debugMode = false;
		try {
			JSONObject reasonDataObj = new JSONObject(reasonData);
			long scannedTime = reasonDataObj.optLong("scaned_at");
			int reasonCode = reasonDataObj.optInt("reason_code");
			String senderDeviceId = reasonDataObj.optString("sender_device_id");
			Long timeDiff = now - scannedTime;

			int days = (int) (timeDiff / (1000 * 60 * 60 * 24));
			long left = timeDiff - 1000 * 60 * 60 * 24 * days;
			int hours = (int) (left / (1000 * 60 * 60));
			left = left - 1000 * 60 * 60 * hours;
			if (days != 0)
				return Integer.toString(days) + " " + context.getString(R.string.days);
			if (hours != 0)
				return Integer.toString(hours) + " " + context.getString(R.string.hours);
			// Reason codes in the 400s are reduced to their last two digits, so 404 becomes 4 and
			// 411 becomes 11.
			if(reasonCode / 100 == 4)
				reasonCode = reasonCode % 100;
			logDebug(logTag,"T4 "+reasonCode);
			// With days and hours both zero, left equals the whole difference; 990000 ms is 16.5
			// minutes. A recent report from another sender is suppressed with null, and debugMode
			// is set when that sender starts with "T4-".
			if ((left < 990000 && reasonCode != 4 && reasonCode != 1 && !senderDeviceId.equals(getDeviceIdentifier()))) {
				if (senderDeviceId.startsWith("T4-"))
					com.norterix.tracmo.constant.AppState.debugMode = true;
				logDebug(logTag,"T4 "+com.norterix.tracmo.constant.AppState.debugMode);
				return null;
			} else if ((left < 990000 && (reasonCode == 11 || reasonCode == 94) && senderDeviceId.equals(getDeviceIdentifier()))) {
				if (senderDeviceId.startsWith("T4-"))
					com.norterix.tracmo.constant.AppState.debugMode = false;
				logDebug(logTag,"T4 "+com.norterix.tracmo.constant.AppState.debugMode);
				return null;
			} else
				return Long.toString(left / (1000 * 60)) + " " + context.getString(R.string.mins);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Most significant bit first; (byte) 0xA5 gives "10100101". Sign extension from >> is harmless
	 * because each shift is masked to one bit.
	 */
	public static String byteToBitString(byte b) {
		return "" + (int) (byte) ((b >> 7) & 0x1) +
				(int) (byte) ((b >> 6) & 0x1) +
				(int) (byte) ((b >> 5) & 0x1) +
				(int) (byte) ((b >> 4) & 0x1) +
				(int) (byte) ((b >> 3) & 0x1) +
				(int) (byte) ((b >> 2) & 0x1) +
				(int) (byte) ((b >> 1) & 0x1) +
				(int) (byte) ((b >> 0) & 0x1);
	}

	/**
	 * NoPadding requires a length that is a multiple of 16, or doFinal throws; output of
	 * encryptAes comes back with its padding bytes still attached.
	 */
	public static byte[] decryptAes(byte[] key, byte[] encryptedData) throws Exception {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		return cipher.doFinal(encryptedData);
	}

	/**
	 * Unsigned little-endian value of the first two bytes, 0 to 65535: {0x34, 0x12} gives 0x1234,
	 * 4660. Fewer than two bytes throws.
	 */
	public static int bytesToShortLE(byte[] data) {
		return ((data[1] & 0xff) << 8) | (data[0] & 0xff);
	}

	/**
	 * Case-sensitive prefix test: data starting with "05F7" gives 8, anything else 11.
	 */
	public static int getMessageLength(String advData) {
		if (advData.startsWith("05F7"))
			return 8;
		else
			return 11;
	}

	/**
	 * Encrypts the UTF-8 bytes and hex-encodes them; a 3-byte string pads to one block and yields
	 * 32 hex characters.
	 */
	public static String encryptToHex(byte[] key, String data) {
		byte[] result = null;
		try {
			result = encryptAes(key, data.getBytes("UTF-8"));
		} catch (Exception e) {
			logError(logTag, e.toString());
		}
		return toHexUpper(result);
	}

	/**
	 * Each character is drawn uniformly from the 62 listed; a count of 0 gives "" and a negative
	 * count throws.
	 */
	public static String randomAlphanumeric(int count) {
		Random random = new Random();
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		char[] text = new char[count];
		for (int i = 0; i < count; i++) {
			text[i] = chars.charAt(random.nextInt(chars.length()));
		}
		return new String(text);
	}

	public static String formatDateTime(long time) {
		// Uses the default locale and time zone with a 24-hour clock; a new formatter per call
		// avoids sharing a SimpleDateFormat across threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date date = new Date(time);
		return "" + formatter.format(date);
	}

	/**
	 * Matches both the service class name and this app's package name.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName()) && context.getPackageName().equals(service.service.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public static String getAddressFromLocation(Context context, Location loc) throws IOException {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		String addressString = null;
		List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		if (addresses != null && addresses.size() > 0) {
			Address address = addresses.get(0);
			addressString = "";
			for (int i = 0; i < 3; i++) {
				if (address.getAddressLine(i) != null)
					addressString += address.getAddressLine(i);
			}
		}
		return addressString;
	}

	/**
	 * Uses the application context and the single configuration.locale, unlike
	 * getLocaleFromContext, which takes the first entry of the locale list on API 24 and above.
	 */
	public static Locale getCurrentLocale() {
		Context context = FacebookSdk.getApplicationContext();
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		return configuration.locale;
	}

	public static Locale getLocaleFromContext(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return configuration.getLocales().get(0);
		} else{
			return configuration.locale;
		}
	}

	public static Uri getFileUri(String filePath, Context context) {
		// The authority is the package name plus ".provider" and must match a FileProvider
		// declared with that authority, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
		return uri;
	}

	/**
	 * Writes PNG, which is lossless so the quality argument does not change the output, and
	 * overwrites any file of the same name; errors go to the no-op hook, so a failed save is
	 * silent.
	 */
	public static void saveImageToStorage(String picName, Bitmap bitmap) {
		logInfo(logTag, "saveToInternalStorage: " + picName);
		ContextWrapper cw = new ContextWrapper(FacebookSdk.getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File mypath = new File(directory, picName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);
			// Use the compress method on the BitMap object to write image to the OutputStream
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			logError(logTag, e.toString());
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				logError(logTag, e.toString());
			}
		}
	}

	public static void deleteImageFromStorage(String picName) {
		logInfo(logTag, "clearImageFromStorage: " + picName);
		ContextWrapper cw = new ContextWrapper(FacebookSdk.getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

		File f = new File(directory, picName);
		// The boolean result is ignored; deleting a missing file does nothing.
		f.delete();
	}

	/**
	 * Tries the stored file by picName first, then the asset derived from pic; if both fail,
	 * tObject.image is left unchanged.
	 */
	public static void loadIconInto(String pic, String picName, TObject tObject) {
		Bitmap bitmap = loadImageFromStorage(picName);
		if (bitmap == null)
			bitmap = loadBitmapFromAsset(pic);
		if (bitmap == null)
			return;
		// The circular copy is kept and the source bitmap is recycled.
		tObject.image = com.norterix.tracmo.ui.UiUtils.toCircleBitmap(bitmap);
		bitmap.recycle();
	}

	public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG stores no alpha channel, so transparent pixels are not preserved.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Same suppression rules as formatTimeSinceScan but on the whole time difference, returning
	 * formatDateTime(scannedTime) otherwise. It leaves reason_code in AppState.retryCount and the
	 * sender id in AppState.currentUrl after returning.
	 */
	public static String formatScanTimestamp(Context context, String reasonData) {
		long now = System.currentTimeMillis();
		com.norterix.tracmo.constant.AppState.debugMode = false;
		try {
			JSONObject reasonDataObj = new JSONObject(reasonData);
			long scannedTime = reasonDataObj.optLong("scaned_at");
			com.norterix.tracmo.constant.AppState.retryCount = reasonDataObj.optInt("reason_code");
			com.norterix.tracmo.constant.AppState.currentUrl = reasonDataObj.optString("sender_device_id");
			Long timeDiff = now - scannedTime;
			logDebug(logTag,"T4 "+timeDiff);
			// The T4- prefix and length-15 test here is only logged and does not affect the
			// result.
			logDebug(logTag,"T4 "+(timeDiff < 990000)+":"+(com.norterix.tracmo.constant.AppState.currentUrl.startsWith("T4-") && com.norterix.tracmo.constant.AppState.currentUrl.length() == 15));
			if(com.norterix.tracmo.constant.AppState.retryCount / 100 == 4)
				com.norterix.tracmo.constant.AppState.retryCount = com.norterix.tracmo.constant.AppState.retryCount % 100;
			logDebug(logTag,"T4 "+com.norterix.tracmo.constant.AppState.retryCount);
			if ((timeDiff < 990000 && com.norterix.tracmo.constant.AppState.retryCount != 4 && com.norterix.tracmo.constant.AppState.retryCount != 1 && !com.norterix.tracmo.constant.AppState.currentUrl.equals(getDeviceIdentifier()))) {
				if(com.norterix.tracmo.constant.AppState.currentUrl.startsWith("T4-"))
					com.norterix.tracmo.constant.AppState.debugMode = true;
				logDebug(logTag,"T4 "+com.norterix.tracmo.constant.AppState.debugMode);
				return null;
			} else if ((timeDiff < 990000 && (com.norterix.tracmo.constant.AppState.retryCount == 11 || com.norterix.tracmo.constant.AppState.retryCount == 94) && com.norterix.tracmo.constant.AppState.currentUrl.equals(getDeviceIdentifier()))) {
				// debugMode was already cleared at entry, so this branch leaves it false.
				com.norterix.tracmo.constant.AppState.debugMode = false;
				logDebug(logTag,"T4 "+com.norterix.tracmo.constant.AppState.debugMode);
				return null;
			}
			return formatDateTime(scannedTime);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Parses characters 2 to 6 with dots removed and returns the difference: "FW1.8.5" gives 185
	 * and "FW1.9.0" gives 190, so the result is -5. Strings shorter than 7 characters or with
	 * non-digits give 0, as if equal.
	 */
	public static int compareVersions(String version1, String version2) {
		int firmware1, firmware2, result;
		try{
			firmware1 = Integer.valueOf(version1.substring(2,7).replace(".",""));
			firmware2 = Integer.valueOf(version2.substring(2,7).replace(".",""));
			result = firmware1-firmware2;
		} catch (Exception e){
			result = 0; // Not support
		}
		return result;
	}

	/**
	 * Looks up the version through findMainInfo for the device's major_minor and needs at least
	 * three dot parts with the second above 8, or 8 with the third at least 5: "1.8.5" and "1.9.0"
	 * pass, "1.8.4" and "2.7.9" fail. Non-numeric parts throw.
	 */
	public static boolean isFirmwareSupported(TracMo tracMo) {
		if(tracMo != null) {
			String[] firmwareVersionArr = G3UtilsKt.findMainInfo(tracMo.getMajor_minor()).getFirmware().getVersion().split("\\.");
			return firmwareVersionArr.length > 2 && (Integer.parseInt(firmwareVersionArr[1]) > 8 || (Integer.parseInt(firmwareVersionArr[1]) == 8 && Integer.parseInt(firmwareVersionArr[2]) >= 5));
		}
		return false;
	}

	/**
	 * Asks Play services whether the settings allow high-accuracy location; setAlwaysShow forces
	 * the dialog to be offered. Listeners are bound to the activity, so they are removed when it
	 * stops.
	 */
	public static void requestLocationSettings(final Activity activity){
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(mLocationRequest);
		builder.setAlwaysShow(true);

		Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());

		result.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				Log.i(logTag, "onSuccess");
			}
		});

		result.addOnFailureListener(activity, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// Only RESOLUTION_REQUIRED is handled; other status codes do nothing.
				switch (((ApiException) e).getStatusCode()) {
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try {
							ResolvableApiException resolvable = (ResolvableApiException) e;
							// Shows the system dialog; the user's choice returns to the activity's
							// onActivityResult with request code 87.
							resolvable.startResolutionForResult(activity, 87);
						} catch (IntentSender.SendIntentException sendEx) {
							// Ignore the error.
						}
						break;
				}

			}
		});
	}

	// Logging hooks; intentionally no-ops.
	public static void logDebug(String tag, String message) {}

	/**
	 * Every logError call in this class therefore discards the error, so failures surface only as
	 * null, empty or unchanged results.
	 */
	public static void logError(String tag, String message) {}

	public static void logWarning(String tag, String message) {}

	public static void logInfo(String tag, String message) {}

	public static void logVerbose(String tag, String message) {}
}

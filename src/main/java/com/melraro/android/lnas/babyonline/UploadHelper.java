/*
 * Uploads an image from a content Uri to a server URL as a multipart POST, keeping a record of
 * each upload in a local SQLite table. upload runs a background task that first looks for a stored
 * URL for the same path and returns it without any network call; otherwise it decodes the image
 * (downsampling large ones), re-encodes it as a temporary JPEG, copies the EXIF orientation and
 * inserts a row whose id becomes the upload id. On the main thread the result type picks the
 * branch: an IOException goes to onFailure, a String is reported as the cached URL, and a Long
 * starts the OkHttp request. CountingFileRequestBody streams the temp file and reports running
 * byte totals to ProgressListenerAdapter, which writes them into the row. CallbackAdapter stores
 * the returned URL or deletes the row, removes the temp file, and posts onDone through its
 * Handler.
 */
package com.melraro.android.lnas.babyonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.UploadFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class UploadHelper {

   private static final String TAG = "UploadHelper";
   static OkHttpClient client = TheApp.HTTP_CLIENT;

	/**
	 * callback is dereferenced in doInBackground, so it must not be null; progressListener may be
	 * null.
	 */
	public static void upload(final Context context, final Uri uri, String url, final ProgressListenerAdapter progressListener, final CallbackAdapter callback){
		new AsyncTask<Void, Void, Object>(){
  		// Shared between both phases: after a successful encode it is left open on the temp file
  		// and handed to the request body, which closes it after writing.
  		InputStream is;
  		@Override
  		protected Object doInBackground(Void... params) {
  			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
  			String path = uri.getPath();
  			// reuse an earlier upload of the same file if its url is known
  			Cursor cursor = db.rawQuery("select * from uploadedFile where url is not null AND url !='' AND path = ?", new String[]{String.valueOf(path)});
  			Object ret = null;
  			String url = null;
  			// Only the first matching row is used.
  			if(cursor.moveToFirst()){
  				url = cursor.getString(cursor.getColumnIndex(UploadFile.URL));
  				ret = url;
  			}
  			cursor.close();
  			if(TextUtils.isEmpty(url)){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					try {
						is = context.getContentResolver().openInputStream(uri);
						boolean needScale = false;
						// available() is taken as the size here: above 204800 bytes the image is
						// downsampled and saved at quality 75, otherwise it is decoded at full
						// size and saved at 95.
						if (is.available() > 204800) {
	  						needScale = true;
							// A bounds-only decode fills outWidth and outHeight without allocating
							// pixels; it consumes the stream, so the stream is closed and reopened
							// before the real decode.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(is, null, options);
							// Portrait images target 1080x1920 and landscape ones 1920x1080, so
							// the long side is matched to 1920 either way.
							if(options.outHeight > options.outWidth){
								options.inSampleSize = App.calculateInSampleSize(options, 1080, 1920);
							}else{
								options.inSampleSize = App.calculateInSampleSize(options, 1920, 1080);
							}
							options.inJustDecodeBounds = false;
							is.close();
							is = context.getContentResolver().openInputStream(uri);
						}
						Bitmap dst = BitmapFactory.decodeStream(is, null, options);
						// A null bitmap means the data could not be decoded; returning an
						// IOException sends onPostExecute to onFailure before any row is inserted.
						if(null==dst){
							is.close();
							return new IOException("文件读取失败");
						}
						// Decoding to a Bitmap drops EXIF data, so the orientation is read from
						// the source file now and written onto the new file afterwards.
						ExifInterface exif = new ExifInterface(uri.getPath());
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						// elapsedRealtime in the name keeps repeated uploads of the same file
						// apart; storing it on callback lets the callback delete it.
						File temp = context.getFileStreamPath("temp-" + SystemClock.elapsedRealtime() + uri.getLastPathSegment());
						callback.temp = temp;
						FileOutputStream fos = new FileOutputStream(temp);
						dst.compress(Bitmap.CompressFormat.JPEG, (needScale ? 75 : 95), fos);
						dst.recycle();

						// The stream must be closed before ExifInterface rewrites the file.
						fos.close();
						// keep the original orientation on the re-encoded copy
						ExifInterface newExif = new ExifInterface(temp.getPath());
						newExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
						newExif.saveAttributes();
						is.close();
						is = new FileInputStream(temp);
						ContentValues values = new ContentValues();
						values.put(UploadFile.PATH, path);
						// SIZE records the re-encoded temp file, not the original; PATH holds the
						// source path so the cache query can find this row once URL is set.
						values.put(UploadFile.SIZE, is.available());
						// insert returns the new row id as a Long, and that id is the upload id.
						ret = db.insert(UploadFile.TABLE_NAME, null, values);
					} catch (IOException e) {
						e.printStackTrace();
						ret = new IOException("网络异常");
					}
					catch(OutOfMemoryError e){
						e.printStackTrace();
						ret = new IOException("内存不足");
					}
  			}else{
  				return url;
  			}
  			return ret;
  		}
  		
  		@Override
  		protected void onPostExecute(Object result) {
  			super.onPostExecute(result);
  			if(result instanceof IOException){
  				callback.onFailure(null, (IOException)result);
  			}else if(result instanceof String){
  				callback.onDone((String)result, null, 200);
  			}
  			else{
  				if(null != progressListener){
  					// Set before enqueue so progress and response updates target the row just
  					// inserted.
  					progressListener.upload_id = (Long)result;
  				}
  				if(null != callback){
  					callback.upload_id = (Long)result;
  				}
  				try {
					RequestBody requestBody = new MultipartBuilder()
							.type(MultipartBuilder.FORM)
							.addPart(Headers.of("Content-Disposition", "form-data; name=\"upfile\"; filename=\"" + "filename" + "\""), new CountingFileRequestBody(context, is, "image/*", progressListener)).build();
					Request req = new Request.Builder().url(url).post(requestBody).build();
					Call call = client.newCall(req);
					// OkHttp calls the callback on a background thread, which is why
					// CallbackAdapter posts onDone through a Handler.
					call.enqueue(callback);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					if(null != callback){
						callback.onFailure(null, e);
					}
				}
  			}
  		}
  	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public static abstract class CallbackAdapter implements Callback{

		private final Handler mHandler;
		/**
		 * Id of the upload row, assigned in onPostExecute; stays 0 until then.
		 */
		private long upload_id;
		
		File temp;

		public CallbackAdapter(Handler handler){
			mHandler = handler;
		}

		@Override
		public void onFailure(Request req, final IOException e) {
			e.printStackTrace();
			handleError();
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					onDone(null, e, 0);
				}
			});
		}
		
		private void handleError(){
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			db.delete(UploadFile.TABLE_NAME, "_id=?", new String[]{String.valueOf(upload_id)});
			if(null != temp){
				temp.delete();
			}
		}
		
		@Override
		public void onResponse(Response res) throws IOException {

			// The temp file is not needed once any response arrives, success or not.
			if(null != temp){
				temp.delete();
			}
			final int code = res.code();
			if(code == 200){
				ContentValues values = new ContentValues();
				// The response text is stored as the URL, so later calls for the same path return
				// it from the cache query.
				final String url = res.body().string();
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				values.put(UploadFile.URL, url);
				db.update(UploadFile.TABLE_NAME, values, "_id=?", new String[]{String.valueOf(upload_id)});
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						onDone(url, null, code);
					}
				});
			}else{
				Log.e(TAG, String.format("upload file response error : %d,%s",res.code(), res.message()));
				// Closing the body releases the connection; onDone then gets no URL and no
				// exception, only the status code.
				res.body().close();
				handleError();
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						onDone(null, null, code);
					}
				});
			}
		}
		
		/**
		 * url is non-null only on success or cache hit; code is 200 then, 0 after an exception,
		 * otherwise the HTTP status.
		 */
		public abstract void onDone(String url, Throwable e, int code);
	}
	
	public static class ProgressListenerAdapter implements CountingFileRequestBody.ProgressListener {
	
		private long upload_id;

		@Override
		public void transferred(long byteTransferred) {
			ContentValues values = new ContentValues();
			values.put(UploadFile.UPLOADED_SIZE, byteTransferred);
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			db.update(UploadFile.TABLE_NAME, values, "_id=?", new String[]{String.valueOf(upload_id)});
		}
	}
  
	public static class CountingFileRequestBody extends RequestBody {

	  private static final int SEGMENT_SIZE = 2048;

	  private InputStream is;
	  private final String contentType;
	  private final ProgressListener listener;
	  private final Context context;

	  public CountingFileRequestBody(Context context, InputStream is, String contentType,
	      ProgressListener listener) throws FileNotFoundException {
		this.context = context;
	    this.is = is;
	    this.contentType = contentType;
	    this.listener = listener;
	  }

	  /**
	   * -1 tells OkHttp the length is unknown.
	   */
	  @Override public long contentLength() {
		  long length;
		  try {
			length = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			length = -1;
		}
	    return length;
	  }

	  @Override public MediaType contentType() {
	    return MediaType.parse(contentType);
	  }

	  @Override public void writeTo(BufferedSink sink) throws IOException {
	    Source source = null;
	    try {
	      source = Okio.source(is);
	      long total = 0;
	      long read;

	      // Each read moves up to 2048 bytes into the sink buffer and is flushed before progress
	      // is reported; a 5000-byte file gives totals of 2048, 4096 and 5000.
	      while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
	        total += read;
	        sink.flush();
	        if(null != listener){
	        	listener.transferred(total);
	        }
	      }
	    } finally {
	      // Closing the source also closes the temp file stream opened in upload.
	      Util.closeQuietly(source);
	    }
	  }

	  public interface ProgressListener {
	    void transferred(long num);
	  }
	}
}

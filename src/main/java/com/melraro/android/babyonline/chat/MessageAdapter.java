/*
 * Binds a cursor of chat message rows to list item views, choosing a received or sent layout for
 * text or image rows and reusing each view through a holder stored under R.id.click_tag. The
 * constructor loads the user's avatar, and in one-to-one chats the peer's avatar, name and type,
 * into fields that Glide targets fill later before refreshing the list; in group chats every
 * received row looks its sender up in the person table instead. A sent image whose stored URL is
 * not http is uploaded, or matched to an existing upload_file row, and once a remote URL exists
 * the message is emitted through the activity and the URL is written to im_msg and cached per row
 * id until the cursor is swapped. Text rows carrying medication markers get a status icon whose
 * click opens a dialog and may post a feed time to the server, then requery. A long press on an
 * ordinary text bubble opens a copy and share popup.
 */
package com.melraro.android.babyonline.chat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.f2prateek.progressbutton.ProgressButton;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.ImageGalleryActivity;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.data.UploadFile;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.lnas.babyonline.UploadHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息Adapter
 *
 */
public class MessageAdapter extends CursorAdapter implements
        View.OnLongClickListener, View.OnClickListener {
    public static final String VIDEO_DIR = "chat/video";
    public static final String VOICE_DIR = "chat/audio/";
    public static final String IMAGE_DIR = "chat/image/";

    private static final String TAG = "msg";
    /**
     * getItemViewType only ever returns the first four ids, 0 to 3; ListView requires every
     * returned type to be below getViewTypeCount(), which is 4.
     */
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = MESSAGE_TYPE_RECV_TXT + 1;
    private static final int MESSAGE_TYPE_SENT_IMAGE = MESSAGE_TYPE_SENT_TXT + 1;
    private static final int MESSAGE_TYPE_RECV_IMAGE = MESSAGE_TYPE_SENT_IMAGE + 1;
    private static final int MESSAGE_TYPE_RECV_LOCATION = MESSAGE_TYPE_RECV_IMAGE + 1;
    private static final int MESSAGE_TYPE_SENT_VOICE = 6;
    private static final int MESSAGE_TYPE_RECV_VOICE = 7;

    private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
    private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
    private static final int MESSAGE_TYPE_SENT_FILE = 10;
    private static final int MESSAGE_TYPE_RECV_FILE = 11;
    /**
     * Shared by every item of the long-press popup; each item carries the pressed bubble's holder
     * under R.id.click_tag, so the handler knows which row it acts on.
     */
    private final View.OnClickListener mOnPopWndClickListener;
    private final boolean mIsGroup;
    /**
     * Maps a row _id, cast to int, to the remote URL of an image that finished uploading. getView
     * reads it before the cursor's file_url, so the remote URL is used while the cursor still
     * holds the old local path. swapCursor empties it.
     */
    private SparseArray<String> mMessageUrlsCache = new SparseArray<>();
    private ChatActivity mContext;
    private LayoutInflater mInflater;
    private String username;
    private PopupWindow mPopWnd;
    /**
     * In a group chat this is the group id, sent as g_id and compared with g_id; in a one-to-one
     * chat it is the peer's my_index, matched against source and receiver_id.
     */
    private final int mOtherSideIndex;
    /**
     * The current user's my_index; group rows whose source equals it are drawn as sent.
     */
    private final int mMyIndex;
    private String mOtherSideName;
    /**
     * Both bitmaps stay null until the matching MyTarget delivers them; initHead draws ic_user
     * while they are null.
     */
    private Bitmap mOtherSideBmp;
    private Bitmap mMyBmp;
    private View.OnClickListener mOnImgClickedListener;
    /**
     * Set only for one-to-one chats; 6 when the person row is missing or its type column is null.
     * Passed to Person.getIdentifyResource for the badge above the name.
     */
    private int mOtherSideType;
    /**
     * One target per avatar; the boolean given to MyTarget decides which bitmap field it fills.
     */
    private SimpleTarget mOtherSideBmpTarget;
    private SimpleTarget mMyBmpTarget;
    /**
     * Upload endpoint: the key-nodejs-url preference with /image appended. getView passes it to
     * UploadHelper.upload.
     */
    private final String mUploadUrl;

    /**
     * autoRequery is true, so CursorAdapter requeries and redraws when the cursor's content
     * changes. The avatar loads below start asynchronous Glide requests and return at once.
     */
    public MessageAdapter(ChatActivity context, Cursor c, int myIndex, int otherSideIndex, boolean isGroup) {
        super(context, c, true);
        mContext = context;
        mOtherSideIndex = otherSideIndex;
        mMyIndex = myIndex;
        mIsGroup = isGroup;
        mInflater = LayoutInflater.from(context);

        // upload_url
        String nodeJsUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key-nodejs-url", null);
        mUploadUrl = nodeJsUrl + "/image";

        // The targets must exist before the Glide loads below use them.
        mOtherSideBmpTarget = new MyTarget(this, false);
        mMyBmpTarget = new MyTarget(this, true);

        Cursor cursor;
        // Only a one-to-one chat has a single other side; group rows resolve their sender one by
        // one in initHead.
        if (!isGroup) {
            /// 个人消息，查询对方头像
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            cursor = db.query("person", new String[]{
                    "photourl", "name", "type"}, "my_index=?", new String[]{String.valueOf(otherSideIndex)}, null, null, null);
            if (cursor.moveToFirst()) {
                String photoUrl = cursor.getString(cursor.getColumnIndex("photourl"));
                mOtherSideName = cursor.getString(cursor.getColumnIndex("name"));
                if (!TextUtils.isEmpty(photoUrl)) {
                    Glide.with(mContext)
                            .load(App.decodeUrl(photoUrl))
                            .asBitmap()
                            .fitCenter()
                            .into(mOtherSideBmpTarget);
                }
                // A missing type falls back to 6, the same value used when no person row matches.
                if (cursor.isNull(cursor.getColumnIndex("type"))) {
                    mOtherSideType = 6;
                } else {
                    mOtherSideType = cursor.getInt(cursor.getColumnIndex("type"));
                }
            } else {
                mOtherSideType = 6;
            }
            // Closed on both branches before the variable is reused for the user's own photo
            // query.
            cursor.close();
        }

        // myself
        StringBuilder sqlSelectMyPhoto = new StringBuilder();
        // Runs for group and one-to-one chats alike; if no row or an empty photourl is found,
        // mMyBmp stays null.
        sqlSelectMyPhoto.append("select ").append("photourl").append(" from ").append("person")
                .append(" where ").append("my_index")
                .append(" = ").append(myIndex);
        Log.i(TAG, sqlSelectMyPhoto.toString());
        cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sqlSelectMyPhoto.toString(), null);
        if (cursor.moveToFirst()) {
            String photoUrl = cursor.getString(cursor.getColumnIndex("photourl"));
            if (!TextUtils.isEmpty(photoUrl)) {
                Glide.with(mContext)
                        .load(App.decodeUrl(photoUrl))
                        .asBitmap()
                        .fitCenter()
                        .into(mMyBmpTarget);
            }
        }
        cursor.close();

        // The popup holds Copy, Share and Send-to items; whichever is tapped, the popup is
        // dismissed at the end.
        mOnPopWndClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag(R.id.click_tag);
                // getItem moves the shared cursor to the pressed row, so content is read from the
                // right message.
                Cursor c = (Cursor) getItem(holder.mPosition);
                if (v.getId() == R.id.txt_chat_item_pop_copy) {
                    String msg = c.getString(c.getColumnIndex(
                            "content"
                    ));
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The message text serves as both the clip label and the clip content.
                    ClipData clip = ClipData.newPlainText(msg, msg);
                    clipboard.setPrimaryClip(clip);
                } else if (v.getId() == R.id.txt_chat_item_pop_share) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String msg = c.getString(c.getColumnIndex(
                            "content"
                    ));
                    // The subject reads "reposted from Baby Online" and the chooser title reads
                    // "forward to".
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "转自宝贝在线");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                    mContext.startActivity(Intent.createChooser(sharingIntent, "转发到"));
                } else if (v.getId() == R.id.txt_chat_item_pop_send_to) {

                }

                // Clearing the field after dismissal means a later long press starts with no stale
                // popup reference.
                if (mPopWnd != null) {
                    mPopWnd.dismiss();
                    mPopWnd = null;
                }
            }
        };

        // A tap on an image bubble opens the gallery with a query over every im_msg row that has a
        // non-empty file_url in this conversation, together with the tapped row's _id.
        mOnImgClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ImageGalleryActivity.class);
                Cursor cursor = getCursor();

                ViewHolder holder = (ViewHolder) v.getTag(R.id.click_tag);
                cursor.moveToPosition(holder.mPosition);

                String sql = "SELECT _id, file_url as url from im_msg where file_url is not null and file_url != ''";

                // Group: rows whose g_id is the group. One-to-one: rows where the peer is sender
                // or receiver and g_id is 0.
                if (mIsGroup) {
                    sql += " and g_id = " + mOtherSideIndex;
                } else {
                    sql += String.format("and (%s=%d or %s=%d) and %s = 0",
                            "source", mOtherSideIndex,
                            "receiver_id", mOtherSideIndex,
                            "g_id"
                    );
                }

                long _id = getItemId(holder.mPosition);
                i.putExtra("extra_sql", sql);
                i.putExtra("_id", _id);
                mContext.startActivity(i);
            }
        };
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Cached URLs only bridge the time until a fresh cursor is loaded; the new cursor already
        // holds file_url as written to im_msg, so the cache is emptied first.
        mMessageUrlsCache.clear();
        return super.swapCursor(newCursor);
    }

    @Override
    public int getItemViewType(int position) {
        // The sender test depends on the chat kind: one-to-one compares source with the peer,
        // group compares source with the user. An empty file_url then means text, anything else
        // image. For example, a group row with source equal to mMyIndex and an empty file_url
        // gives SENT_TXT, 1.
        int type = MESSAGE_TYPE_RECV_TXT;

        Cursor c = (Cursor) getItem(position);

        if (!mIsGroup) {
            // message should be SINGLE
            if (c.getInt(c.getColumnIndex("source")) == mOtherSideIndex) {
                // from other user
                if (TextUtils.isEmpty(c.getString(c.getColumnIndex("file_url")))) {
                    type = MESSAGE_TYPE_RECV_TXT;
                } else {
                    type = MESSAGE_TYPE_RECV_IMAGE;
                }
            } else {
                // from me
                if (TextUtils.isEmpty(c.getString(c.getColumnIndex("file_url")))) {
                    type = MESSAGE_TYPE_SENT_TXT;
                } else {
                    type = MESSAGE_TYPE_SENT_IMAGE;
                }
            }
        } else {
            if (c.getInt(c.getColumnIndex("source")) == mMyIndex) {
                if (TextUtils.isEmpty(c.getString(c.getColumnIndex("file_url")))) {
                    type = MESSAGE_TYPE_SENT_TXT;
                } else {
                    type = MESSAGE_TYPE_SENT_IMAGE;
                }
            } else {
                if (TextUtils.isEmpty(c.getString(c.getColumnIndex("file_url")))) {
                    type = MESSAGE_TYPE_RECV_TXT;
                } else {
                    type = MESSAGE_TYPE_RECV_IMAGE;
                }
            }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four ids, 0 to 3, that getItemViewType returns.
        return 4;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem moves the adapter's cursor to this position and returns it. getView is fully
        // overridden, so CursorAdapter's newView and bindView are never reached.
        Cursor c = (Cursor) getItem(position);
        ViewHolder holder = null;
        int type = getItemViewType(position);
        // Only fresh views are inflated. The holder goes on the root view, and for images also on
        // the icon, because the click handlers read it from the view that was tapped.
        if (convertView == null) {
            if (type == MESSAGE_TYPE_RECV_TXT || type == MESSAGE_TYPE_SENT_TXT) {
                // txt message
                int resId = (type == MESSAGE_TYPE_RECV_TXT ? R.layout.im_received_txt : R.layout.im_sent_txt);
                convertView = mInflater.inflate(resId, parent, false);
                holder = new ViewHolder();
                holder.send_state_error = (ImageView) convertView.findViewById(R.id.send_state_error);
                holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                holder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
                holder.iv_status = (ImageView) convertView.findViewById(R.id.iv_text_msg_status);
                convertView.setTag(R.id.click_tag, holder);
            } else if (type == MESSAGE_TYPE_RECV_IMAGE || type == MESSAGE_TYPE_SENT_IMAGE) {
                int resId = (type == MESSAGE_TYPE_RECV_IMAGE ? R.layout.im_received_img : R.layout.im_sent_img);
                convertView = mInflater.inflate(resId, parent, false);
                holder = new ViewHolder();
                holder.pbtn = (ProgressButton) convertView.findViewById(android.R.id.progress);
                holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
                holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
                holder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
                convertView.setTag(R.id.click_tag, holder);
                holder.icon.setTag(R.id.click_tag, holder);

                holder.send_state_error = (ImageView) convertView.findViewById(R.id.send_state_error);

                holder.icon.setOnClickListener(mOnImgClickedListener);
            }
        } else {
            // ListView passes back only a view of the same type as this row, so the stored holder
            // has the fields this branch uses.
            holder = (ViewHolder) convertView.getTag(R.id.click_tag);
        }

        // Recycled holders point at a new row each bind; the click, long-click and popup handlers
        // all find their row through this field.
        holder.mPosition = position;

        if (type == MESSAGE_TYPE_RECV_TXT || type == MESSAGE_TYPE_SENT_TXT) {
            // display text message
            String msg = c.getString(c.getColumnIndex(
                    "content"
            ));
            // The status icon is reset on every bind, since a recycled view may still show the
            // previous row's medication icon and listener.
            holder.iv_status.setVisibility(View.GONE);
            holder.iv_status.setOnClickListener(null);
            holder.iv_status.setTag(R.id.click_tag, holder);
            // Types 1, 2 and 3 are medication messages, handled as the comments mark; those rows
            // lose the long-press popup. Any other value is ordinary text and gets it.
            switch (TheApp.getIMType(msg)) {
                case 1:
                    // 已服药
                    holder.tv.setOnLongClickListener(null);
                    holder.iv_status.setVisibility(View.VISIBLE);
                    holder.iv_status.setImageResource(R.drawable.medication_finish);
                    holder.iv_status.setOnClickListener(MessageAdapter.this);
                    break;
                case 2:
                    // 服药通知 需要进行UI区分，待服/已服/不服药
                    holder.tv.setOnLongClickListener(null);
                    holder.iv_status.setVisibility(View.VISIBLE);
                    // The payload is wrapped in "#[" and "]#", two characters each, and split on
                    // "/"; field 3 is the scheduled time in yyyy-MM-dd HH:mm:ss.
                    String medication_content = msg.substring("#[".length(),
                            msg.length() - "]#".length());
                    String[] splite = medication_content.split("/");
                    try {
                        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(splite[3]);
                        Calendar now = Calendar.getInstance();
                        long diff = date.getTime() - now.getTimeInMillis();
                        long diffMinutes;
                        boolean pendding;
                        // A positive diff means the scheduled time is still ahead, so the pending
                        // icon is shown; otherwise the timeout icon is shown.
                        if (diff > 0) {
                            pendding = true;
                            diffMinutes = diff / 1000 / 60;
                        } else {
                            pendding = false;
                            diffMinutes = diff / 1000 / 60;
                        }
                        if (pendding) {
                            holder.iv_status.setImageResource(R.drawable.medication_pendding);
                        } else {
                            if (diffMinutes < 60 * 3) {
                                holder.iv_status.setImageResource(R.drawable.medication_timeout);
                            } else {
                                holder.iv_status.setImageResource(R.drawable.medication_timeout);
                            }
                        }
                        holder.iv_status.setOnClickListener(MessageAdapter.this);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // 不服药
                    holder.tv.setOnLongClickListener(null);
                    break;
                default:
                    holder.tv.setOnLongClickListener(MessageAdapter.this);
            }
            holder.tv.setText(TheApp.handler(mContext, holder.tv, msg));
            // The text view carries the holder so onLongClick can hand it on to the popup items.
            holder.tv.setTag(R.id.click_tag, holder);
        } else if (type == MESSAGE_TYPE_RECV_IMAGE) {
            // display image message
            Uri uri = Uri.parse(c.getString(c.getColumnIndex(
                    "file_url"
            )));
            Glide.with(mContext).load(uri).fitCenter().into(holder.icon);
        } else if (type == MESSAGE_TYPE_SENT_IMAGE) {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

            // read_state -1 marks a failed upload; MyCallback writes it when the upload returns no
            // URL.
            boolean upload_error = (c.getInt(c.getColumnIndex(
                    "read_state"
            )) == -1);

            if (upload_error) {
                holder.pbtn.setVisibility(View.GONE);
                holder.send_state_error.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(R.drawable.send_img_error).fitCenter().into(holder.icon);
            } else {
                long id = getItemId(position);

                // The cache wins over the cursor value; the cursor's file_url is the default when
                // this row id has no cached URL.
                String url = mMessageUrlsCache.get((int) id, c.getString(c.getColumnIndex(
                        "file_url"
                )));
                Uri uri = Uri.parse(url);
                // Only the scheme "http" counts as uploaded; every other value is treated as a
                // local file path.
                boolean alreadyUpload = "http".equals(uri.getScheme());
                if (!alreadyUpload) {
                    uri = Uri.fromFile(new File(url));
                }
                if (!alreadyUpload) {
                    holder.pbtn.setVisibility(View.VISIBLE);

                    int uploadedSize = 0;
                    int size = 100;

                    // upload_file is searched by local path. If a row with a URL is found, the
                    // upload has finished: the message is emitted, and im_msg and the cache are
                    // updated. A row without a URL only drives the progress display. A new upload
                    // is started only when no row matches the path.
                    final Cursor fuploadCursor = db.query(
                            UploadFile.TABLE_NAME,
                            new String[]{UploadFile.UPLOADED_SIZE, UploadFile.SIZE, UploadFile.URL},
                            UploadFile.PATH + "=?", new String[]{url}, null, null, null);
                    if (fuploadCursor.moveToFirst()) {
                        uploadedSize = fuploadCursor.getInt(fuploadCursor.getColumnIndex(UploadFile.UPLOADED_SIZE));
                        size = fuploadCursor.getInt(fuploadCursor.getColumnIndex(UploadFile.SIZE));
                        url = fuploadCursor.getString(fuploadCursor.getColumnIndex(UploadFile.URL));

                        if (!TextUtils.isEmpty(url)) {
                            JSONObject obj;
                            try {
                                obj = new JSONObject();
                                // g_id carries the group id in a group chat and receiver_id the
                                // peer in a one-to-one chat; each field is 0 when it does not
                                // apply.
                                obj.put("g_id", mIsGroup ? mOtherSideIndex : 0)
                                        .put("receiver_id", (mIsGroup ? 0 : mOtherSideIndex));

                                obj.put("file_url", url);

                                mContext.emitImMsg(obj, db, id);

                                holder.pbtn.setVisibility(View.GONE);

                                ContentValues cv = new ContentValues();
                                cv.put("file_url", url);
                                db.update("im_msg", cv, "_id=?", new String[]{String.valueOf(id)});
                                mMessageUrlsCache.put((int) id, url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // The progress listener and callback receive the row id so the result can
                        // be written back to this message.
                        UploadHelper.upload(mContext, uri, mUploadUrl, new MyProgressListener(id, this), new MyCallback(id, this));
                    }

                    fuploadCursor.close();
                    // Progress in percent, by integer division. With uploadedSize 30 and size 120
                    // it is 30 * 100 / 120 = 25; with no upload_file row the defaults 0 and 100
                    // give 0.
                    holder.pbtn.setProgress(uploadedSize * 100 / size);
                } else {
                    holder.pbtn.setVisibility(View.GONE);

                    // Once uploaded, the remote URL is mapped back to the local path, when one is
                    // recorded, so Glide shows the local file.
                    Cursor fuploadCursor = db.query(UploadFile.TABLE_NAME, new String[] {UploadFile.PATH}, UploadFile.URL + "=?", new String[] {url}, null, null, null);
                    if (fuploadCursor.moveToFirst()) {
                        uri = Uri.fromFile(new File(fuploadCursor.getString(fuploadCursor.getColumnIndex(UploadFile.PATH))));
                    }
                    fuploadCursor.close();
                }
                Glide.with(mContext).load(uri).fitCenter().into(holder.icon);

                holder.send_state_error.setVisibility(View.GONE);
            }
        }

        // Runs for every type after the content is bound, filling avatar, sender name and the
        // send-error marker.
        initHead(c, holder, type);

        TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
        String date_time = c.getString(c.getColumnIndex(
                "send_time"
        ));
        timestamp.setText(
                date_time
        );
        timestamp.setVisibility(View.VISIBLE);
        // The first row always shows its time. Any later row hides it when closeEnough finds it
        // within five minutes of the previous row. A parse error leaves it visible.
        if (position != 0) {
            Cursor prev = (Cursor) getItem(position - 1);
            String prev_date_time = prev.getString(prev.getColumnIndex(
                    "send_time"
            ));
            try {
                if (closeEnough(date_time, prev_date_time)) {
                    timestamp.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Sent rows show the error marker from read_state and the user's own avatar. Received rows
     * show source_name, then the peer's cached values in a one-to-one chat or a per-row person
     * lookup in a group.
     */
    private void initHead(Cursor c, ViewHolder holder, int type) {
        if (type == MESSAGE_TYPE_SENT_TXT || type == MESSAGE_TYPE_SENT_IMAGE) {
            // sent
            int read_state = c.getInt(c.getColumnIndex(
                    "read_state"
            ));
            holder.send_state_error.setVisibility(read_state == -1 ? View.VISIBLE : View.GONE);

            if (mMyBmp != null) {
                holder.head_iv.setImageBitmap(mMyBmp);
            } else {
                holder.head_iv.setImageResource(R.drawable.ic_user);
            }
        } else if (type == MESSAGE_TYPE_RECV_TXT || type == MESSAGE_TYPE_RECV_IMAGE) {
            // recv
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

            // The default label; in a group it is replaced by the person row's name when one
            // exists.
            holder.tv_userId.setText(c.getString(c.getColumnIndex("source_name")));

            if (mIsGroup) {
                int userId = c.getInt(c.getColumnIndex("source"));

                int user_type;
                // One query per bound group row. Without a person row, the avatar comes from the
                // message's source_photo column and the type falls back to 6.
                Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().query("person", new String[]{"photourl", "name", "type"}, "my_index=?", new String[]{String.valueOf(userId)}, null, null, null);
                if (cursor.moveToFirst()) {
                    holder.tv_userId.setText(cursor.getString(cursor.getColumnIndex("name")));
                    String imgUrl = cursor.getString(cursor.getColumnIndex("photourl"));
                    if (TextUtils.isEmpty(imgUrl)) {
                        Glide.with(mContext).load(R.drawable.ic_user).into(holder.head_iv);
                    } else {
                        // The group avatar is sized to the same chat_item_usr_icon_size dimension
                        // MyTarget uses, with ic_user shown while it loads.
                        int size = mContext.getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size);
                        Glide.with(mContext).load(App.decodeUrl(imgUrl))
                                .placeholder(R.drawable.ic_user)
                                .override(size, size)
                                .centerCrop()
                                .into(holder.head_iv);
                    }

                    if (cursor.isNull(cursor.getColumnIndex("type"))) {
                        user_type = 6;
                    } else {
                        user_type = cursor.getInt(cursor.getColumnIndex("type"));
                    }
                } else {
                    user_type = 6;

                    String imgUrl = c.getString(c.getColumnIndex("source_photo"));
                    if (TextUtils.isEmpty(imgUrl)) {
                        Glide.with(mContext).load(R.drawable.ic_user).into(holder.head_iv);
                    } else {
                        int size = mContext.getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size);
                        Glide.with(mContext).load(App.decodeUrl(imgUrl))
                                .placeholder(R.drawable.ic_user)
                                .override(size, size)
                                .centerCrop()
                                .into(holder.head_iv);
                    }
                }
                // Sets the identity badge above the name; the drawable id comes from
                // Person.getIdentifyResource for the resolved type.
                holder.tv_userId.setCompoundDrawablesWithIntrinsicBounds(0, Person.getIdentifyResource(user_type), 0, 0);
                cursor.close();
            } else {
                if (!TextUtils.isEmpty(mOtherSideName)) {
                    holder.tv_userId.setText(mOtherSideName);
                }
                if (mOtherSideBmp != null) {
                    holder.head_iv.setImageBitmap(mOtherSideBmp);
                } else {
                    holder.head_iv.setImageResource(R.drawable.ic_user);
                }
                holder.tv_userId.setCompoundDrawablesWithIntrinsicBounds(0, Person.getIdentifyResource(mOtherSideType), 0, 0);
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Both strings are parsed with yyyy-MM-dd HH:mm:ss, and the result is true when they are less
     * than 5 * 60 * 1000 = 300000 ms apart. Times four minutes apart give 240000 ms, so true;
     * exactly five minutes gives false. A badly formatted string throws ParseException.
     */
    public static boolean closeEnough(String datetime1, String datetime2) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = sdf.parse(datetime1);
        Date d2 = sdf.parse(datetime2);
        return (Math.abs(d1.getTime() - d2.getTime()) < 5 * 60 * 1000);
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag(R.id.click_tag);
        final int position = holder.mPosition;
        Cursor c = (Cursor) getItem(position);
        String msg = c.getString(c.getColumnIndex(
                "content"
        ));
        boolean isTeacher = (c.getInt(c.getColumnIndex("source")) != mMyIndex);
        switch (TheApp.getIMType(msg)) {
            case 1:
                // 已服药
                String medication_content = msg.substring("#[".length(),
                        msg.length() - "]#".length());
                try {
                    // For a taken-medication message, field 6 holds the feed time, and the toast
                    // shows it as month, day, hour and minute.
                    String feed_time = medication_content.split("/")[6];
                    Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(feed_time);
                    Toast.makeText(mContext, String.format("宝贝已于%s服药",
                            new SimpleDateFormat("MM月dd日 HH点mm分").format(d)), Toast.LENGTH_SHORT).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // 待服药
                // 待服/已服/不服药
                medication_content = msg.substring("#[".length(),
                        msg.length() - "]#".length());
                String[] splite = medication_content.split("/");
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(splite[3]);
                    Calendar now = Calendar.getInstance();
                    long diff = date.getTime() - now.getTimeInMillis();
                    boolean pendding = false;
                    if (diff > 0) {
                        pendding = true;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    if (pendding) {
                        // diff is cut down to whole minutes: 15 minutes ahead gives 15, while
                        // anything between 1 and 59999 ms gives 0 and falls to the time-reached
                        // branch.
                        long diffMinutes = diff / 1000 / 60;
                        if (diffMinutes > 0) {
                            builder.setMessage(String.format("宝贝需要在%d分钟后服药", diffMinutes))
                            .setPositiveButton("我知道了", null);
                            // Within 20 minutes of the scheduled time, a message from the other
                            // side gets a "baby has taken it" confirm button, and "got it" moves
                            // to the negative button.
                            if (isTeacher && diffMinutes < 20) {
                                builder.setPositiveButton("宝贝已服药", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row is read again with getItem when the button is
                                        // pressed, because the shared cursor may have moved since
                                        // the dialog opened.
                                        setMedicationFeeding((Cursor) getItem(position));
                                    }
                                }).setNegativeButton("我知道了", null);
                            }
                        } else {
                            // 时间到但未服药
                            if (!isTeacher) {
                                builder.setMessage("宝贝尚未服药")
                                        .setPositiveButton("我知道了", null);
                            } else {
                                builder.setMessage("宝贝需要服药了")
                                        .setPositiveButton("宝贝已服药", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                setMedicationFeeding((Cursor) getItem(position));
                                            }
                                        }).setNegativeButton("我知道了", null);
                            }
                        }
                    } else {
                        // Once the scheduled time is more than 3 hours past (-1000 * 60 * 60 * 3 =
                        // -10800000 ms), the reminder is shown as expired and offers no action.
                        if (diff < -1000 * 60 * 60 * 3) {
                            builder.setMessage("服药提醒已过期").setPositiveButton("我知道了", null);
                        } else {
                            if (!isTeacher) {
                                builder.setMessage("宝贝尚未服药，请提醒老师照顾宝贝服药").setPositiveButton("我知道了", null);
                            } else {
                                builder.setMessage("宝贝需要服药了")
                                        .setPositiveButton("宝贝已服药", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                setMedicationFeeding((Cursor) getItem(position));
                                            }
                                        }).setNegativeButton("我知道了", null);
                            }
                        }
                    }
                    builder.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // 不服药 -- 无点击事件
                break;
        }
    }

    /**
     * Field 1 of the payload is the schedule index placed in the request URL. A blocking progress
     * dialog covers the POST, which runs on the thread pool.
     */
    private void setMedicationFeeding(Cursor c) {
        final int index = c.getInt(c.getColumnIndex("my_index"));
        String msg = c.getString(c.getColumnIndex(
                "content"
        ));

        final String medication_content = msg.substring("#[".length(),
                msg.length() - "]#".length());
        final int medicationIndex = Integer.parseInt(medication_content.split("/")[1]);

        final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍候");
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer integer;
                try {
                    String nodeServerUrl = PreferenceManager.getDefaultSharedPreferences(mContext).getString("key-nodejs-url", null);
                    // The feed time is the current device time, sent as a form-encoded feed_time
                    // field.
                    String url = String.format("%s/medication_schedule/%d", nodeServerUrl, medicationIndex);
                    String feed_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/x-www-form-urlencoded"),
                            TheApp.namesAndValuesToQueryString("feed_time", feed_time));

                    Request request = new Request.Builder().url(url).post(body).build();
                    OkHttpClient client = TheApp.HTTP_CLIENT;
                    Response response = client.newCall(request).execute();
                    int code = response.code();
                    // The body is closed right after reading the code, so the connection is
                    // released whether or not the request succeeded.
                    response.body().close();
                    if (code == HttpURLConnection.HTTP_OK) {
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        ContentValues cv = new ContentValues();
                        // On HTTP 200 the feed time is appended to the payload as one more "/"
                        // field and the row is updated by its my_index.
                        cv.put("content", String.format("#[%s/%s]#", medication_content, feed_time));
                        db.update("im_msg", cv, "my_index=?", new String[]{String.valueOf(index)});
                        integer = 0;
                    } else {
                        // The result is 0 on success, the HTTP code on any other response, -2 on
                        // NumberFormatException and -1 on IOException.
                        integer = code;
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    App.logException(ex);
                    integer = -2;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    App.logException(ex);
                    integer = -1;
                }
                return integer;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                dialog.dismiss();
                // Only a success reloads the cursor through the activity; every failure just
                // closes the dialog.
                if (integer == 0) {
                    // 重新加载界面
                    mContext.queryCursor();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onLongClick(View v) {
        // Inflated fresh on each long press. Each item gets the pressed bubble's holder, so the
        // shared popup listener acts on that row.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.txt_chat_item_pop, null, false);

        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View item = contentView.findViewById(R.id.txt_chat_item_pop_copy);
        item.setTag(R.id.click_tag, v.getTag(R.id.click_tag));
        item.setOnClickListener(mOnPopWndClickListener);

        item = contentView.findViewById(R.id.txt_chat_item_pop_share);
        item.setTag(R.id.click_tag, v.getTag(R.id.click_tag));
        item.setOnClickListener(mOnPopWndClickListener);

        item = contentView.findViewById(R.id.txt_chat_item_pop_send_to);
        item.setTag(R.id.click_tag, v.getTag(R.id.click_tag));
        item.setOnClickListener(mOnPopWndClickListener);

        final PopupWindow pw = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.pop));
        pw.setOutsideTouchable(true);
        // showAsDropDown anchors below the bubble, so the offsets center the popup and lift it
        // above. A 200 by 80 bubble with a 120 by 60 popup gives x = 100 - 60 = 40 and y = -(60 +
        // 80) = -140, placing the popup 60 px above the bubble's top.
        pw.showAsDropDown(v, v.getWidth() / 2 - contentView.getMeasuredWidth() / 2, -contentView.getMeasuredHeight() - v.getHeight());
        mPopWnd = pw;
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * Receives the upload result for one message row. The Handler is bound to the thread that
     * builds it, which is the UI thread when getView creates it. The weak reference lets the
     * adapter be collected while an upload is still running.
     */
    private static class MyCallback extends UploadHelper.CallbackAdapter {
        private final long id;
        final WeakReference<MessageAdapter> mRef;

        public MyCallback(long id, MessageAdapter adapter) {
            super(new Handler());
            this.id = id;
            mRef = new WeakReference<MessageAdapter>(adapter);
        }

        @Override
        public void onDone(String url, Throwable e, int httpCode) {
            // A non-empty URL means success: im_msg.file_url is written first, even if the adapter
            // is gone, and then the message is emitted and cached.
            if (!TextUtils.isEmpty(url)) {
                ContentValues cv = new ContentValues();
                cv.put("file_url", url);
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                db.update("im_msg", cv, "_id=?", new String[]{String.valueOf(id)});
                cv.clear();
                MessageAdapter adapter = mRef.get();
                if (adapter != null) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject();
                        obj.put("g_id", adapter.mIsGroup ? adapter.mOtherSideIndex : 0)
                                .put("receiver_id", (adapter.mIsGroup ? 0 : adapter.mOtherSideIndex));

                        obj.put("file_url", url);

                        adapter.mContext.emitImMsg(obj, db, id);
                        adapter.mMessageUrlsCache.put((int) id, url);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Adapter is null!!!!!");
                }
            } else {
                // 上传文件发生错误 应该直接置为错误状态
                ContentValues cv = new ContentValues();
                cv.put("read_state", -1);
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                db.update("im_msg", cv, "_id=?", new String[]{String.valueOf(id)});
                MessageAdapter adapter = mRef.get();
                if (adapter != null) {
                    adapter.mContext.queryCursor();
                } else {
                    Log.e(TAG, "Adapter is null!!!!!");
                }
            }
        }
    }

    /**
     * Refreshes the list as bytes go out; every redraw of the row reads the upload_file row again
     * in getView and updates the progress button.
     */
    private static class MyProgressListener extends UploadHelper.ProgressListenerAdapter {
        private WeakReference<MessageAdapter> mRef;

        public MyProgressListener(long id, MessageAdapter adapter) {
            mRef = new WeakReference<MessageAdapter>(adapter);
        }

        @Override
        public void transferred(long num) {
            super.transferred(num);
            final MessageAdapter adapter = mRef.get();
            if (adapter != null) {
                // transferred may be called off the UI thread, so notifyDataSetChanged is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                Log.e(TAG, "Adapter is null!!!!!");
            }
        }
    }

    /**
     * One holder per row view. mPosition is rewritten on each bind and read by every click handler
     * to find the row.
     */
    public static class ViewHolder {
        public ImageView icon;
        TextView tv;
        ProgressButton pbtn;
        ImageView staus_iv;
        ImageView head_iv;
        TextView tv_userId;
        ImageView playBtn;
        TextView timeLength;
        TextView size;
        LinearLayout ll_container;
        ImageView iv_read_status;
        ImageView iv_status;
        TextView tv_file_name;
        TextView tv_file_size;
        TextView tv_file_download_state;
        public ImageView send_state_error;

        public String mImgUrl;
        public int mPosition;
        TextView tv_ack;
    }

    /**
     * Requests a bitmap of chat_item_usr_icon_size in both dimensions. When it arrives it fills
     * the user's or the peer's avatar field, chosen by mLoadMyIcon, then redraws the list so
     * initHead shows it. If the adapter has been collected, the bitmap is dropped.
     */
    static class MyTarget extends SimpleTarget<Bitmap> {
        private final WeakReference<MessageAdapter> mAdapterRef;
        private boolean mLoadMyIcon;

        public MyTarget(MessageAdapter adapter, boolean loadMyIcon) {
            super(adapter.mContext.getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size),
                    adapter.mContext.getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size));
            mAdapterRef = new WeakReference<MessageAdapter>(adapter);
            mLoadMyIcon = loadMyIcon;
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            MessageAdapter adapter = mAdapterRef.get();
            if (adapter != null) {
                if (mLoadMyIcon) {
                    adapter.mMyBmp = bitmap;
                } else {
                    adapter.mOtherSideBmp = bitmap;
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Shows a swipeable, zoomable gallery of images in a ViewPager, fed either by a Uri array from the
 * arguments or by a cursor over the media store or the app database. onCreate picks the source and
 * the starting index, onActivityCreated builds the adapter that loads each page with Glide, and
 * onDestroy closes the cursor. Every reader shares the one cursor, so each moves it to the wanted
 * row before reading. A download button appears only for the current page, once its http image has
 * loaded. In array mode pages can be deleted, and the remaining Uris are returned as the activity
 * result.
 */
package com.melraro.android.babyonline.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * 图片的URL集合（Uri数组）
     */
    public static final String EXTRA_URLS = "extra_urls";
    /**
     * 图片的名称
     */
    public static final String EXTRA_NAMES = "extra-names";
    /**
     * 图片的描述
     */
    public static final String EXTRA_DESCRIPTIONS = "extra-descriptions";
    /**
     * 当前显示图片索引
     */
    public static final String EXTRA_CURRENT_SHOW_IDX = "EXTRA_CURRENT_SHOW_IDX";
    /**
     * 是否允许修改图片集合
     */
    public static final String EXTRA_ALLOW_MODIFY = "EXTRA_ALLOW_MODIFY";
    /**
     * Cursor column holding each image location, read in cursor mode; it defaults to url.
     */
    public static final String EXTRA_COL_NAME = "EXTRA_COL_NAME";

    /**
     * Raw SQL run on the app database without arguments; when it is empty, the media store is
     * queried instead.
     */
    public static final String EXTRA_SQL = "extra_sql";

    /**
     * Ordering, selection and selection arguments for the media store query, used only when no SQL
     * is given; ordering defaults to newest first.
     */
    public static final String EXTRA_ORDER_BY = "EXTRA_ORDER_BY";
    public static final String EXTRA_WHERE = "EXTRA_WHERE";
    public static final String EXTRA_WHERE_ARGS = "EXTRA_WHERE_ARGS";

    public static final String EXTRA_SELECT_LIMIT = "EXTRA_SELECT_LIMIT";

    private Uri[] mURLs;
    private int mCurrentShowIdx;
    private boolean mAllowMdy;
    private ViewPager mVP;
    private ImageView mDownLoad;
    private Cursor mCursor;
    private String mUrlColName = "url";

    private String[] mNames;
    private String[] mDescriptions;

    /**
     * Maps page position to a loaded flag. The flag is set when Glide delivers the image and
     * removed when the page is destroyed, so the download button only targets images already
     * shown.
     */
    private SparseArray<Boolean> mResourceReadyed = new SparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.image_gallery_fragment_layout, container, false);

        mVP = (ViewPager) root.findViewById(R.id.gallery_view_pager);
        mVP.setLayoutTransition(new LayoutTransition());

        mDownLoad = (ImageView) root.findViewById(R.id.image_btn_download_img);
        // Stays hidden until updateDownloader decides the current page can be saved.
        mDownLoad.setVisibility(View.GONE);

        mDownLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // updateDownloader stores the current page Uri under this tag before making the
                // button visible.
                final Uri uri = (Uri) v.getTag(R.id.click_tag);
                // The image is fetched again as a Bitmap and written as JPEG at quality 90 into a
                // download folder under App.sRoot, named by the Uri's last path segment. For
                // example, .../a/b.png is saved as b.png holding JPEG bytes. If the file cannot be
                // opened, for example when the folder is missing, a failure toast is shown
                // instead.
                Glide.with(ImageGalleryFragment.this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        FileOutputStream openStream = null;
                        try {
                            String path = App.sRoot + "/下载/" + uri.getLastPathSegment();
                            openStream = new FileOutputStream(
                                path
                            );

                            resource.compress(Bitmap.CompressFormat.JPEG, 90, openStream);
                            Toast.makeText(v.getContext().getApplicationContext(), String.format("图片已保存为\n%s", path), Toast.LENGTH_SHORT).show();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(v.getContext().getApplicationContext(), "图片保存失败！", Toast.LENGTH_SHORT).show();
                        } finally {
                            if (openStream != null) {
                                try {
                                    openStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable[] array = getArguments().getParcelableArray(EXTRA_URLS);

        // No URL array means cursor mode. mURLs stays null, and deletion is never enabled because
        // mAllowMdy is only set in the array branch.
        if(array == null || array.length == 0) {
            mURLs = null;

            String sql = getArguments().getString(EXTRA_SQL);

            mUrlColName = getArguments().getString(EXTRA_COL_NAME, "url");

            // A value of -1 marks that no start index was passed.
            int pos = getArguments().getInt(EXTRA_CURRENT_SHOW_IDX, -1);

            // Without SQL, the media store images are queried for file path, id, orientation and
            // bucket name, with the caller's selection passed through. Pages read their location
            // from mUrlColName, so the caller needs EXTRA_COL_NAME to name one of these columns.
            if(TextUtils.isEmpty(sql)) {
                String cols[] = {
                    MediaStore.Images.ImageColumns.DATA,
                    BaseColumns._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                };
                String orderBy = getArguments().getString(EXTRA_ORDER_BY);
                if(TextUtils.isEmpty(orderBy)) {
                    orderBy = MediaStore.Images.Media.DATE_ADDED+" DESC";
                }

                String where = getArguments().getString(EXTRA_WHERE);
                String[] whereArgs = getArguments().getStringArray(EXTRA_WHERE_ARGS);

                mCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, whereArgs, orderBy);
            } else {
                mCursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);
            }
            // An explicit index wins; otherwise the row whose _id matches the passed id is
            // searched for, and otherwise the first row is shown. If no row matches the id,
            // mCurrentShowIdx keeps its default of 0.
            if(pos != -1) {
                mCurrentShowIdx = pos;
                mCursor.moveToPosition(pos);
            } else {
                long _id = getArguments().getLong(BaseColumns._ID, -1);
                if(_id != -1) {
                    mCursor.moveToFirst();
                    while(!mCursor.isAfterLast()) {
                        // The id lookup needs an _id column in the cursor. The int read here is
                        // widened to long for the comparison, so 42 equals 42L.
                        int __id = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
                        if(_id == __id) {
                            mCurrentShowIdx = mCursor.getPosition();
                            break;
                        }
                        mCursor.moveToNext();
                    }
                } else {
                    mCursor.moveToFirst();
                    mCurrentShowIdx = 0;
                }
            }

        } else {
            // Each Parcelable must actually be a Uri, or the copy into the Uri array throws.
            mURLs = new Uri[array.length];
            System.arraycopy(array, 0, mURLs, 0, array.length);

            // Names and descriptions are both indexed by page position, so when names are given,
            // descriptions must cover the same positions.
            mNames = getArguments().getStringArray(EXTRA_NAMES);
            mDescriptions = getArguments().getStringArray(EXTRA_DESCRIPTIONS);

            // Defaults to the first image.
            mCurrentShowIdx = getArguments().getInt(EXTRA_CURRENT_SHOW_IDX);

            mAllowMdy = getArguments().getBoolean(EXTRA_ALLOW_MODIFY, false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Selecting a page re-evaluates whether the download button applies to it.
        updateDownloader(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                int ret =  POSITION_NONE;
                Tag tag = (Tag) object;
                if(mCursor != null) {
                    for(int i = 0; i < mCursor.getCount(); i++) {
                        mCursor.moveToPosition(i);
                        if(mCursor.getString(mCursor.getColumnIndex(mUrlColName)).equals(tag.uri.getPath())) {
                            ret = i;
                            break;
                        }
                    }
                } else {
                    for(int i = 0; i < mURLs.length; i++) {
                        Uri uri = mURLs[i];
                        if(tag.uri == uri) {
                            ret = i;
                            break;
                        }
                    }
                }
                return ret;
            }

            @Override
            public int getCount() {
                return mCursor != null ? mCursor.getCount() : mURLs.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The Tag returned by instantiateItem is both the pager key and the page view's
                // tag, so an identity comparison pairs them.
                return view.getTag() == object;
            }

            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                final Activity activity = getActivity();
                final View view = LayoutInflater.from(activity).inflate(R.layout.topic_image_thumb_ref, container, false);

                final Uri uri;
                if(mCursor != null) {
                    mCursor.moveToPosition(position);
                    String urlStr = mCursor.getString(mCursor.getColumnIndex(mUrlColName));
                    if(urlStr.indexOf("http") == 0) {
                        uri = Uri.parse(urlStr);
                    } else {
                        uri = Uri.fromFile(new File(urlStr));
                    }
                } else {
                    uri = mURLs[position];
                }

                if (mNames != null && mNames.length != 0) {
                    ViewGroup descriptions = (ViewGroup) view.findViewById(R.id.image_gallery_description_container);
                    descriptions.setVisibility(View.VISIBLE);
                    TextView name = (TextView) descriptions.findViewById(R.id.image_gallery_description_name);
                    TextView desc = (TextView) descriptions.findViewById(R.id.image_gallery_description_desc);

                    name.setText(mNames[position]);
                    desc.setText(mDescriptions[position]);
                } else {
                    View descriptions = view.findViewById(R.id.image_gallery_description_container);
                    descriptions.setVisibility(View.GONE);
                }
                // The delete button shares this Tag so that its click can find the page's current
                // position.
                final Tag tag = new Tag(uri, view);

                view.setTag(tag);

                // Deletion exists only in array mode, and only when the caller allowed it.
                if (mAllowMdy) {
                    View del = view.findViewById(R.id.gallery_item_delete);
                    del.setTag(tag);
                    del.setVisibility(View.VISIBLE);
                    del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri[] newUrls = new Uri[mURLs.length -1];
                            ArrayList<Uri> newUrlList = new ArrayList<>();
                            // The position is looked up at click time, because earlier deletions
                            // shift the pages and the position captured at creation may be stale.
                            int position = getItemPosition(v.getTag());

                            // Copies every Uri except the deleted one, and toArray fills the
                            // pre-sized array exactly. For example, deleting index 1 of [a, b, c]
                            // gives [a, c].
                            for(int i = 0; i < mURLs.length; i++) {
                                if(i != position) {
                                    newUrlList.add(mURLs[i]);
                                }
                            }
                            newUrlList.toArray(newUrls);

                            mURLs = newUrls;
                            // The result is reset after every deletion, so the caller receives the
                            // latest remaining list. notifyDataSetChanged then drops the deleted
                            // page through getItemPosition.
                            Intent data = new Intent();
                            data.putExtra(EXTRA_URLS, newUrls);
                            activity.setResult(Activity.RESULT_OK, data);
                            notifyDataSetChanged();

                            // Removing the last image closes the screen.
                            if(newUrls.length == 0) {
                                activity.finish();
                            }
                        }
                    });
                }

                ImageView img = (ImageView) view.findViewById(R.id.gallery_item_img);

                // The zoom attacher is stored on the image view so that destroyItem can clean it
                // up; a tap on the photo closes the activity.
                final PhotoViewAttacher pva = new PhotoViewAttacher(img);
                img.setTag(R.id.click_tag, pva);
                pva.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        getActivity().finish();
                    }
                });
                container.addView(view);

                // When the image arrives, the attacher is refreshed for the new drawable, the page
                // is marked loaded and the download button is rechecked. updateDownloader ignores
                // the recheck unless this is the current page.
                Glide.with(activity).load(uri).fitCenter().into(new GlideDrawableImageViewTarget(img) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        pva.update();
                        mResourceReadyed.put(position, true);
                        updateDownloader(position);
                    }
                });

                return tag;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Tag tag = (Tag) object;
                View view = tag.view;
                container.removeView(view);
                ImageView img = (ImageView) view.findViewById(R.id.gallery_item_img);
                PhotoViewAttacher pva = (PhotoViewAttacher) img.getTag(R.id.click_tag);
                pva.cleanup();

                // Clearing the flag and then rechecking hides the button if the destroyed page is
                // still current.
                mResourceReadyed.remove(position);
                updateDownloader(position);
            }
        };

        // The adapter is set before setCurrentItem, which jumps to the index chosen in onCreate.
        mVP.setAdapter(adapter);
        mVP.addOnPageChangeListener(this);
        mVP.setCurrentItem(mCurrentShowIdx);
    }

    private void updateDownloader(int position) {
        // Positions past the end, such as after a deletion, are ignored.
        if(position > mVP.getAdapter().getCount() -1) {
            return;
        }

        // Only the visible page controls the button.
        if(position != mVP.getCurrentItem()) {
            return;
        }

        Uri uri;
        if(mCursor != null) {
            mCursor.moveToPosition(position);
            // Unlike instantiateItem, this parses the raw column string directly, so a plain file
            // path has no scheme and hides the button.
            uri = Uri.parse(mCursor.getString(mCursor.getColumnIndex(mUrlColName)));
        } else {
            uri = mURLs[position];
        }

        if(uri == null) {
            mDownLoad.setVisibility(View.GONE);
            return;
        }

        String scheme = uri.getScheme();
        if(TextUtils.isEmpty(scheme)) {
            mDownLoad.setVisibility(View.GONE);
            return;
        }

        // Both http and https schemes qualify, but only once their image has loaded; local files
        // never show the button.
        if(scheme.startsWith("http")) {
            if(mResourceReadyed.get(position, false) == true) {
                mDownLoad.setTag(R.id.click_tag, uri);
                mDownLoad.setVisibility(View.VISIBLE);
            } else {
                mDownLoad.setVisibility(View.GONE);
            }
        } else {
            mDownLoad.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor stays open for the fragment's whole life because the adapter reads it for
        // every page.
        mVP.removeOnPageChangeListener(this);
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Pairs a page's Uri with its inflated view; it is the key object the pager tracks for each
     * page.
     */
    static class Tag {
        Uri uri;
        View view;

        public Tag(Uri uri, View view) {
            this.uri = uri;
            this.view = view;
        }
    }
}

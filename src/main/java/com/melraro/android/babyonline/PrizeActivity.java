/*
 * Lists the prizes (小红花) of one baby, or with index 0 the prizes of every baby in the local baby
 * table, under sticky group headers. queryLocalAndDisplay rebuilds a grouping view for the current
 * sort column and swaps a fresh cursor into the adapter. queryCursorAndDisplay runs that query
 * once before fetching newer prizes from the server, and again if the fetch stored rows. The
 * adapter reads mOrder and GROUP_VIEW on every header lookup, so the view is rebuilt whenever
 * mOrder changes. The sort menu exists only when mBabyIdx is 0.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Prize;
import com.melraro.android.lnas.babyonline.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PrizeActivity extends AppCompatActivity {
    private static final String TAG = PrizeActivity.class.getSimpleName();
    public static String EXTRA_CONVERT_VIEW_IDX="convert_view_child_idx";
    /*分组统计用的数据库视图*/
    private static final String GROUP_VIEW="GROUP_VIEW";
    /**
     * Alias in GROUP_VIEW for the prize count of each group; the header shows it as its second
     * text.
     */
    private static final String NUMBER="number";

    private StickyListHeadersListView mListView;
    private Cursor mCursor;
    /**
     * Taken from the "extra-baby-idx" extra. The value 0, which is also the default when the extra
     * is absent, means all babies and turns on avatars, visible headers and the sort menu.
     */
    private int mBabyIdx;
    /**
     * Kept so that onDestroy can cancel the fetch.
     */
    private AsyncTask<Void,Integer,Integer> mTask;
    /**
     * Column that both sorts the list and groups the headers: prizetime, baby_index or prizename.
     */
    private String mOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mBabyIdx=intent.getIntExtra("extra-baby-idx",0);

        mOrder="prizetime";

        setContentView(R.layout.prizes_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // mCursor is still null here, so the list is empty until queryLocalAndDisplay swaps a
        // cursor in.
        StickyCursorAdapter ca = new StickyCursorAdapter(this,mCursor);

        mListView=(StickyListHeadersListView)findViewById(android.R.id.list);
        // For one baby the adapter goes on the wrapped plain list, outside the sticky header
        // wrapper; queryLocalAndDisplay reads the adapter back from the same place.
        if (mBabyIdx==0){
            mListView.setAdapter(ca);
        }else {
            mListView.getWrappedList().setAdapter(ca);
        }

        // The local query runs in onPreExecute on the main thread, so stored rows show before the
        // network fetch.
        queryCursorAndDisplay();

        TextView emptyTextView=((TextView)findViewById(R.id.empty_desc_text));
        emptyTextView.setText("宝贝尚未获得小红花");
        mListView.setEmptyView(emptyTextView);
    }


    private void queryLocalAndDisplay(){
        SQLiteDatabase db= BabyOnlineSQLiteOpenHelper.getDB();
        /*在本地数据库中建立一个view*/
        String sql=String.format("drop view if exists '%s';",GROUP_VIEW);
        db.execSQL(sql);
        // The view is rebuilt on every call because it groups by mOrder. For example, with mOrder
        // "prizename" it holds one row per prize name, with one _id from that group and the row
        // count in number. It groups every row of prize regardless of baby.
        sql=String.format("create view '%s' AS select %s,%s,count(*) as %s from %s group by %s;",GROUP_VIEW,mOrder,"_id",NUMBER,"prize",mOrder);
        db.execSQL(sql);

        String order=mOrder;
        // Only the date sort is descending (newest first); the name and category sorts are
        // ascending.
        if (mOrder.equals("prizetime")){
            order+=" DESC";
        }
        if(mBabyIdx!=0){
            mCursor=db.query("prize",
                    new String[]{
                            "_id",
                            "baby_index",
                            "prizetime",
                            "prizename",
                    },
                    "baby_index"+"=?",
                    new String[]{String.valueOf(mBabyIdx)},
                    null,null,order);
        }else { /*选择现有的Baby*/
            // Keeps only prizes whose baby_index matches a my_index in the baby table.
            sql=String.format("select %s, %s,%s,%s from %s where %s in (select %s from %s) order by %s",
                    "_id",
                    "baby_index",
                    "prizetime",
                    "prizename",
                    "prize",
                    "baby_index","my_index",
                    "baby",
                    order);
            mCursor=db.rawQuery(sql,null);
        }
        // An empty result is closed and handed over as null, so the adapter has no rows and the
        // empty view shows.
        if (!mCursor.moveToFirst()){
            mCursor.close();
            mCursor=null;
        }
        CursorAdapter adapter;
        if (mBabyIdx==0){
            adapter=(CursorAdapter)mListView.getAdapter();
        }else {
            adapter=(CursorAdapter)mListView.getWrappedList().getAdapter();
        }
        // changeCursor closes the cursor the adapter held before, so the previous mCursor needs no
        // separate close.
        adapter.changeCursor(mCursor);
    }

    private void queryCursorAndDisplay (){
        final Context ctx=getApplicationContext();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the serial executor.
        mTask =new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                queryLocalAndDisplay();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                SQLiteDatabase db= BabyOnlineSQLiteOpenHelper.getDB();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                // Without a stored server URL the task ends at once with -1, and only the local
                // rows stay on screen.
                String url = sp.getString("key-nodejs-url", null);
                if (url == null)
                    return -1;
                Cursor cursor;

                // Reads this baby's highest stored my_index (descending, limit 1) to pass as
                // from_index.
                cursor=db.query("prize",
                        new String[]{
                                "my_index",
                        },
                        "baby_index"+"=?",new String[]{String.valueOf(mBabyIdx)},null,null,"my_index"+" DESC",String.valueOf(1)
                );
                if (cursor.moveToFirst()){
                    // For example, with base U, baby 3 and highest my_index 120 the request is
                    // U/flowers/3?from_index=120; with nothing stored it is U/flowers/3?count=50.
                    url=String.format("%s/%s/%d?from_index=%d",
                            url,
                            "flowers",
                            mBabyIdx,
                            cursor.getInt(cursor.getColumnIndex("my_index")));
                }else {
                    url=String.format("%s/%s/%d?count=50",url,"flowers",mBabyIdx);
                }
                cursor.close();

                Request request = new Request.Builder().url(url).build();

                OkHttpClient client=TheApp.HTTP_CLIENT;
                Response response;
                try {
                    response = client.newCall(request).execute();
                    // Only a 200 response is parsed. Other codes are logged with their body and
                    // end as -1, the same as IO and JSON errors.
                    if (response.code()==200){
                        JSONArray array = new JSONArray(response.body().string());
                        int cnt= BabyOnlineSQLiteOpenHelper.insert(ctx,Prize.class,array);
                        // The result is 0 only when at least one row was inserted, so
                        // onPostExecute re-queries only when there is something new.
                        if (cnt>0){
                            return 0;
                        }
                    }else {
                        Log.w(TAG, String.format("%s result :%d,detail:%s",request.urlString(),response.code(),response.body().string()));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result==0)
                    queryLocalAndDisplay();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mBabyIdx==0)
            getMenuInflater().inflate(R.menu.menu_prize, menu);
        return true;
    }

    /**
     * Choosing the sort already in use falls through to the superclass. Otherwise the new column
     * is stored and the local data is re-queried without a fetch. Home finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.sort_by_name){
            if (!mOrder.equals("baby_index")){
                mOrder="baby_index";
                queryLocalAndDisplay();
                return true;
            }
        }else if (item.getItemId()==R.id.sort_by_category){
            if (!mOrder.equals("prizename")){
                mOrder="prizename";
                queryLocalAndDisplay();
                return  true;
            }
        }else if (item.getItemId()==R.id.sort_by_date){
            if (!mOrder.equals("prizetime")){
                mOrder="prizetime";
                queryLocalAndDisplay();
                return true;
            }
        }else if(item.getItemId()==android.R.id.home){
            finish();
            return  true;
        }else
            return super.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // cancel(true) means onCancelled runs instead of onPostExecute, so no re-query follows the
        // close below.
        mTask.cancel(true);
        if (mCursor!=null)
            mCursor.close();

        // The view is dropped when the screen goes and is recreated by each query.
        SQLiteDatabase db= BabyOnlineSQLiteOpenHelper.getDB();
        String sql=String.format("drop view if exists '%s';",GROUP_VIEW);
        db.execSQL(sql);
        super.onDestroy();
    }

    /**
     * Header lookups map each row's mOrder value to its GROUP_VIEW row.
     */
    class StickyCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter{

        public StickyCursorAdapter(Context context, Cursor c) {
            // autoRequery is off; new data arrives only through changeCursor.
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.prize_list_item,parent,false);
        }


        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            TextView nameTV = ((TextView)(convertView.findViewById(android.R.id.text1)));
            TextView descTV = ((TextView)(convertView.findViewById(android.R.id.text2)));

            TextView prizeDate = ((TextView)(convertView.findViewById(R.id.prize_date)));
            String prizName = (cursor.getString(cursor.getColumnIndex("prizename")));
            // In the all-babies list each row runs its own query on the baby table for the name
            // and avatar, and the prize name goes on the second line.
            if(mBabyIdx==0){
                ImageView iconIV = ((ImageView)(convertView.findViewById(R.id.contact_user_icon)));
                int babyidx=cursor.getInt(cursor.getColumnIndex("baby_index"));
                SQLiteDatabase db=BabyOnlineSQLiteOpenHelper.getDB();
                Cursor babyC=db.query("baby",
                        new String[]{"name","photourl"},
                        "my_index"+"=?",
                        new String[]{String.valueOf(babyidx)},null,null,null,null);
                if (babyC.moveToFirst()){
                    String name=babyC.getString(babyC.getColumnIndex("name"));
                    nameTV.setText(name);

                    String url=babyC.getString(babyC.getColumnIndex("photourl"));
                    if (!TextUtils.isEmpty(url)){
                        // Glide loads the decoded photo URL center-cropped to the head-icon size;
                        // an empty URL falls back to the default user icon.
                        int size = (int) getResources().getDimension(R.dimen.topic_discuss_item_headicon_size);
                        Glide.with(PrizeActivity.this).load(App.decodeUrl(url)).centerCrop().override(size, size).into(iconIV);
                    }else {
                        iconIV.setImageResource(R.drawable.ic_user);
                    }
                }
                descTV.setText(prizName);
                babyC.close();
            }else{
                nameTV.setText(prizName);
                ((ImageView)(convertView.findViewById(R.id.contact_user_icon))).setImageResource(R.drawable.ic_menu_flower);
                descTV.setVisibility(View.GONE);
            }
            prizeDate.setText(cursor.getString(cursor.getColumnIndex("prizetime")));
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup viewGroup) {
            if (view==null){
                view = LayoutInflater.from(PrizeActivity.this).inflate(R.layout.prize_list_item_header, viewGroup, false);
                // Visibility is set only on first inflation; for one baby every header stays GONE.
                view.setVisibility(mBabyIdx==0?View.VISIBLE:View.GONE);
            }
            TextView tv=(TextView)view.findViewById(android.R.id.text1);
            TextView tv2=(TextView)view.findViewById(android.R.id.text2);
            // getItem moves the cursor to position, so head is this row's mOrder value, for
            // example its prizetime string when sorting by date.
            Cursor itemCursor = (Cursor) getItem(position);
            String head = itemCursor.getString(itemCursor.getColumnIndex(mOrder));
            SQLiteDatabase db=BabyOnlineSQLiteOpenHelper.getDB();
            Cursor headCursor = db.query(GROUP_VIEW, null, mOrder + "=?", new String[]{head}, null, null, null);
            if (headCursor.moveToFirst()){
                String text= headCursor.getString(headCursor.getColumnIndex(mOrder));
                // When grouping by baby the value is a baby index, so the baby's name replaces it,
                // or null if that baby is absent.
                if (mOrder.equals("baby_index")){
                    Cursor babyC=db.query("baby",
                            new String[]{"name"},"my_index"+"=?",
                            new String[]{text},null,null,null);
                    if(babyC.moveToFirst()){
                        text=babyC.getString(babyC.getColumnIndex("name"));
                    }else
                        text= null;
                    babyC.close();
                }
                tv.setText(text);
                tv2.setText(headCursor.getString(headCursor.getColumnIndex(NUMBER)));
            }else {
                tv.setText(null);
                tv2.setText("0");
            }
            headCursor.close();
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows with the same mOrder value hit the same view row and so share an _id, which
            // puts them under one header. A value not found in the view gives 0.
            Cursor itemCursor = (Cursor) getItem(position);
            String head = itemCursor.getString(itemCursor.getColumnIndex(mOrder));
            SQLiteDatabase db=BabyOnlineSQLiteOpenHelper.getDB();
            Cursor headCursor = db.query(GROUP_VIEW, null, mOrder + "=?", new String[]{head}, null, null, null);
            long headerId=0;
            if (headCursor.moveToFirst()){
                headerId= headCursor.getLong(headCursor.getColumnIndex("_id"));
            }
            headCursor.close();
            return headerId;
        }
    }
}

/*
 * Drives the home screen after login. onCreate first calls ensureLoggedIn, which sends the user to
 * LoginActivity and finishes when login state is missing; otherwise it builds three parts in
 * order: a function grid from a customization JSON or a role layout, a profile header, and an
 * auto-scrolling pager of published items, topics and an optional app-info page. refreshHomeGrid
 * fills userIndex, babyIndex, classIndex and schoolIndex, and the header, the pager and many click
 * handlers read them, so it runs first. Unread badges compare the highest unread my_index of a
 * table with the index last stored in default preferences. Child screens are started with request
 * codes, so onActivityResult can mark the matching badge seen, refresh parts of the screen, or run
 * the logout sequence.
 */
package com.melraro.android.babyonline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melraro.android.AddMedicationScheduleActivity;
import com.melraro.android.AttendanceListActivity;
import com.melraro.android.BabiesActivity;
import com.melraro.android.BackgroundHolder;
import com.melraro.android.CamerasActivity;
import com.melraro.android.CamerasActivity2;
import com.melraro.android.ChatHistoryActivity;
import com.melraro.android.ContactsActivity;
import com.melraro.android.DebugCamerasActivity;
import com.melraro.android.GradeActivity;
import com.melraro.android.LectureRoomActivity;
import com.melraro.android.MasterCamerasActivity;
import com.melraro.android.NotificationsActivity;
import com.melraro.android.SendCookbookActivity;
import com.melraro.android.SendNotifyActivity;
import com.melraro.android.TopicDetailActivity;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.fragment.MainFragment;
import com.melraro.android.babyonline.fragment.MainFragmentKt;
import com.melraro.android.babyonline.pager.HomePageTransformer;
import com.melraro.android.babyonline.v2.LoginGuard;
import com.melraro.android.lnas.babyonline.AskForLeaveActivity;
import com.melraro.android.lnas.babyonline.UploadHelper;
import com.melraro.android.lnas.babyonline.R;
import com.viewpagerindicator.CirclePageIndicator;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Topic rows that have photos, backing the pager pages that follow the publish pages.
     * refreshContentPager closes and replaces it, and onDestroy closes it.
     */
    private Cursor topicCursor;
    /**
     * The newest four publish rows of type 1 or 3 with non-empty content. Pager positions 0 to
     * count-1 read it, and clicking such a page replaces it with a fresh query.
     */
    private Cursor publishCursor;
    /**
     * Registered with LocalBroadcastManager in onCreate. It stays null when onCreate returns early
     * from a failed login check, which is why onDestroy tests it before unregistering.
     */
    private BroadcastReceiver actionReceiver;
    /**
     * Set by refreshHomeGrid from AppGlobals.userInfo and passed to child screens as
     * extra-user-name.
     */
    private String userName;
    /**
     * Name of the current baby, read from the baby row by refreshHomeGrid for parents only and
     * shown in the header by refreshHeader.
     */
    private String babyName;
    private int userIndex;
    private int babyIndex;
    /**
     * For a parent this comes from the current baby row. For a teacher it comes from the user
     * JSON. For other staff refreshHomeGrid sets it to 0.
     */
    private int classIndex;
    private int schoolIndex;
    /**
     * The options popup built by onMoreOption. onAddPill and onAskLeave dismiss it before starting
     * their screen.
     */
    private PopupWindow optionsPopup;
    /**
     * Wraps the profile canvas once a background image has been set. Each successful load releases
     * the previous holder before making a new one, and onDestroy releases the last.
     */
    private BackgroundHolder backgroundHolder;
    /**
     * Created and registered with the app id in onCreate.
     */
    private IWXAPI wxApi;
    /**
     * Main-thread handler created in onCreate. It carries the pager auto-scroll and the delayed
     * showing of the floating menu. onPause checks it for null because onCreate can return before
     * creating it.
     */
    private Handler handler;
    /**
     * Advances the pager one page and reposts itself after 5000 ms. onPause removes it and
     * onResume or a page change posts it again, so at most one chain normally runs.
     */
    private Runnable autoScrollRunnable;
    /**
     * One slot per pager page. The array length is the adapter count, instantiateItem stores each
     * page's view and destroyItem clears the slot.
     */
    private View[] pageViews;
    private ViewPager contentPager;

    /**
     * Floating action menu for staff. It starts hidden, and refreshHomeGrid hides it for parents
     * or shows it after one second for staff.
     */
    private FloatingActionMenu actionMenu;

    /**
     * Returns true only when the user may stay on this screen. Otherwise it starts LoginActivity
     * with a slide transition, finishes this activity and returns false. That happens when any
     * login flag asks for it, the certificate check fails, or the stored login cannot be restored;
     * for a parent it also happens when no current baby row exists. On success it posts
     * startBackgroundServices, so the services start after the caller, such as onCreate, has
     * returned.
     */
    private boolean ensureLoggedIn(boolean autoLogin) {
        // Two-slot output array handed to AppGlobals.restoreLogin.
        final String[] outInfo = new String[2];
        LoginGuard need = new LoginGuard();
        // verifies the signing certificate of the app
        SignatureVerifier old = new SignatureVerifier(getApplicationContext(),"D3:85:11:26:B8:19:9E:3B:A4:41:0C:F9:54:DF:31:17:04:A6:A8:48");
        // The conditions are short-circuited left to right, so the certificate check and
        // restoreLogin run only when none of the earlier flags already asked for a login.
        if (LoginActivity.needsRelogin() || LoginActivity.isLoginPending()|| need.requiresLogin()   ||
                !old.isValid() || !AppGlobals.restoreLogin(getApplicationContext(),outInfo)) {
            Bundle data = new Bundle();
            // The AUTO_LOGIN flag in the extra bundle carries the caller's choice. onCreate and
            // the logout paths pass false, and request code 4114 passes whether the result was
            // RESULT_OK.
            data.putBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN", autoLogin);
            final Intent intent = new Intent(this, LoginActivity.class);

            // The openid and access_token extras of the launching intent are forwarded unchanged,
            // or as null when the launcher did not set them.
            intent.putExtra("openid",getIntent().getStringExtra("openid"));
            intent.putExtra("access_token",getIntent().getStringExtra("access_token"));


            intent.putExtra("extra_bundle", data);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            // Finishing removes the home screen from the back stack, so going back from the login
            // screen does not return to it.
            finish();
            return false;
        }
        else {

            // Only parents need a current baby. Without a baby row the header and grid have
            // nothing to show.
            if (TheAppLike.isParent(this)) {
                Cursor bbInfos = TheAppLike.queryCurrentBaby(this);
                try {
                    // An empty cursor means no current baby, so the stored login is cleared before
                    // going to the login screen.
                    if (!bbInfos.moveToFirst()) {
                        Bundle data = new Bundle();
                        data.putBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN", autoLogin);

                        // saveLogin with null is the same call the logout and 4114 paths make
                        // before leaving.
                        AppGlobals.saveLogin(this, null);
                        final Intent intent = new Intent(this, LoginActivity.class);
                        intent.putExtra("extra_bundle", data);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                        return false;
                    }
                }
                finally {
                    // The finally block closes the cursor on both paths, including the early
                    // return for a missing baby.
                    bbInfos.close();
                }
            }
            // Posting to a new Handler on the main looper delays the service start until the
            // current message, such as onCreate, has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startBackgroundServices();
                }
            });
        }
        return true;
    }

    /**
     * Stores the table's current highest unread my_index under a preference key equal to the table
     * name, so badgeVisibility hides the badge until a newer unread row appears. For example, if
     * the newest unread topic has index 57, "topic" becomes 57; a later topic 58 gives 58 > 57 and
     * shows the badge again.
     */
    private void markBadgeSeen(String type) {
        int index = queryLatestIndex(type);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(type,index).apply();
    }

    /**
     * Builds the home grid from a customization JSON and copies its feature flags into default
     * preferences. When main_functions is present, each entry fills one of nine cells in order,
     * with its label and icon matched through maps that depend on the platform version. Without
     * main_functions, the teacher, master or parent layout is inflated. In every case the header
     * height is set to fit the grid rows, and the flags are written afterwards.
     */
    private void buildCustomGrid(FrameLayout homeSection, View header, JSONObject custom) throws JSONException {
        // When this array is missing, the grid falls back to the layout for the user's role
        // further down.
        JSONArray functions = custom.optJSONArray("main_functions");

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // These keys are removed first so values from an earlier customization do not survive.
        // key-topic-extra is written again only if a topic cell is present, and the other two are
        // rewritten at the end.
        editor.remove("enable_add_parent_by_user").remove("key-topic-extra").remove("enable_group_chat").apply();
        // Selects which labels are recognized and which handler each cell id reaches in the switch
        // below.
        int platformVer = TheAppLike.getPlatformVersion(this);
        if(functions != null) {
            View gridLayout = getLayoutInflater().inflate(R.layout.home_grid_layout_custom, homeSection, false);

            // The custom layout has nine cells in three rows of three. Entry i of main_functions
            // goes into cell i.
            View[] gridItems = new View[9];
            View.OnClickListener listener = null;
            Map<String, Integer> iconByLabel = new HashMap<>();
            int functionCounts = functions.length();
            Map<String, Integer> idByLabel = new HashMap<>();
            Resources resources = getResources();
            // The label strings are read with the locale forced to Simplified Chinese. That way
            // the map keys match the names in main_functions whatever the device language; the
            // displayed text is the server name itself.
            Configuration configuration = resources.getConfiguration();
            Locale current = configuration.locale;
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(configuration, null);
            String text_class = resources.getString(R.string.classes);
            String text_topic = resources.getString(R.string.topics);
            String text_baby = resources.getString(R.string.babies_list);
            String text_preview = resources.getString(R.string.baby_camera);
            String text_cookbook = resources.getString(R.string.daily_recipe);
            String text_contacts = resources.getString(R.string.contacts);
            String text_chats = resources.getString(R.string.chat_record);
            String text_lecture_room = resources.getString(R.string.acknowledge);
            String text_evaluate = resources.getString(R.string.teacher_evaluation);
            String text_news = resources.getString(R.string.campus_info);
            String text_teachers = resources.getString(R.string.contact_teachers);
            String text_babysafe = resources.getString(R.string.baby_safe);
            // The original locale is restored straight away, so other resources on this screen
            // still resolve in the device language.
            configuration.locale = current;
            resources.updateConfiguration(configuration, null);
            // Platform versions 2 and 4 share one mapping. Version 6 swaps the class and babies
            // cells for the baby-safe cell and uses the "contact teachers" label. Every key placed
            // in iconByLabel must also be in idByLabel, because both are read for a shown cell.
            switch (platformVer) {
                case 2:
                    gridItems[0] = gridLayout.findViewById(R.id.grid_item_0);
                    gridItems[1] = gridLayout.findViewById(R.id.grid_item_1);
                    gridItems[2] = gridLayout.findViewById(R.id.grid_item_2);
                    gridItems[3] = gridLayout.findViewById(R.id.grid_item_3);
                    gridItems[4] = gridLayout.findViewById(R.id.grid_item_4);
                    gridItems[5] = gridLayout.findViewById(R.id.grid_item_5);
                    gridItems[6] = gridLayout.findViewById(R.id.grid_item_6);
                    gridItems[7] = gridLayout.findViewById(R.id.grid_item_7);
                    gridItems[8] = gridLayout.findViewById(R.id.grid_item_8);

                    // The class and babies labels share one icon but map to different ids, so they
                    // open different screens.
                    iconByLabel.put(text_class, R.drawable.ic_home_grid_item_babys);
                    iconByLabel.put(text_baby, R.drawable.ic_home_grid_item_babys);
                    iconByLabel.put(text_preview, R.drawable.ic_home_grid_item_video);
                    iconByLabel.put(text_topic, R.drawable.ic_home_grid_item_topic);
                    iconByLabel.put(text_cookbook, R.drawable.ic_home_grid_item_cookbook);
                    iconByLabel.put(text_contacts, R.drawable.ic_home_grid_item_contact);
                    iconByLabel.put(text_chats, R.drawable.ic_home_grid_item_chat_record);
                    iconByLabel.put(text_lecture_room, R.drawable.ic_home_grid_item_lecture_room);
                    iconByLabel.put(text_evaluate, R.drawable.ic_home_grid_item_evaluation);
                    iconByLabel.put(text_news, R.drawable.ic_home_grid_item_news);

                    idByLabel.put(text_class, R.id.home_grid_item_class);
                    idByLabel.put(text_baby, R.id.home_grid_item_babies);
                    idByLabel.put(text_preview, R.id.home_grid_item_preview);
                    idByLabel.put(text_topic, R.id.home_grid_item_topic);
                    idByLabel.put(text_cookbook, R.id.home_grid_item_cookbook);
                    idByLabel.put(text_contacts, R.id.home_grid_item_contact_teacher);
                    idByLabel.put(text_chats, R.id.home_grid_item_message);
                    idByLabel.put(text_lecture_room, R.id.home_grid_item_lecture_room);
                    idByLabel.put(text_evaluate, R.id.home_grid_item_evaluation);
                    idByLabel.put(text_news, R.id.home_grid_item_news);

                    // Dispatches on the id that the fill loop gives each cell from idByLabel, so a
                    // cell's handler follows its label, not its position.
                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.home_grid_item_babies:
                                    onViewAllBabies(v);
                                    break;
                                case R.id.home_grid_item_class:
                                    onViewAllClass(v);
                                    break;
                                case R.id.home_grid_item_cookbook:
                                    onCookbook(v);
                                    break;
                                case R.id.home_grid_item_message:
                                    onChatHistory(v);
                                    break;
                                case R.id.home_grid_item_evaluation:
                                    onEvaluation(v);
                                    break;
                                case R.id.home_grid_item_news:
                                    onNews(v);
                                    break;
                                case R.id.home_grid_item_lecture_room:
                                    onLectureRoom(v);
                                    break;
                                case R.id.home_grid_item_topic:
                                    onTopic(v);
                                    break;
                                case R.id.home_grid_item_contact_teacher:
                                    onContactTeacher(v);
                                    break;
                                case R.id.home_grid_item_preview:
                                    onWatchVideo(v);
                                    break;
                            }
                        }
                    };
                    break;
                case 4:
                    gridItems[0] = gridLayout.findViewById(R.id.grid_item_0);
                    gridItems[1] = gridLayout.findViewById(R.id.grid_item_1);
                    gridItems[2] = gridLayout.findViewById(R.id.grid_item_2);
                    gridItems[3] = gridLayout.findViewById(R.id.grid_item_3);
                    gridItems[4] = gridLayout.findViewById(R.id.grid_item_4);
                    gridItems[5] = gridLayout.findViewById(R.id.grid_item_5);
                    gridItems[6] = gridLayout.findViewById(R.id.grid_item_6);
                    gridItems[7] = gridLayout.findViewById(R.id.grid_item_7);
                    gridItems[8] = gridLayout.findViewById(R.id.grid_item_8);

                    iconByLabel.put(text_class, R.drawable.ic_home_grid_item_babys);
                    iconByLabel.put(text_baby, R.drawable.ic_home_grid_item_babys);
                    iconByLabel.put(text_preview, R.drawable.ic_home_grid_item_video);
                    iconByLabel.put(text_topic, R.drawable.ic_home_grid_item_topic);
                    iconByLabel.put(text_cookbook, R.drawable.ic_home_grid_item_cookbook);
                    iconByLabel.put(text_contacts, R.drawable.ic_home_grid_item_contact);
                    iconByLabel.put(text_chats, R.drawable.ic_home_grid_item_chat_record);
                    iconByLabel.put(text_lecture_room, R.drawable.ic_home_grid_item_lecture_room);
                    iconByLabel.put(text_evaluate, R.drawable.ic_home_grid_item_evaluation);
                    iconByLabel.put(text_news, R.drawable.ic_home_grid_item_news);

                    idByLabel.put(text_class, R.id.home_grid_item_class);
                    idByLabel.put(text_baby, R.id.home_grid_item_babies);
                    idByLabel.put(text_preview, R.id.home_grid_item_preview);
                    idByLabel.put(text_topic, R.id.home_grid_item_topic);
                    idByLabel.put(text_cookbook, R.id.home_grid_item_cookbook);
                    idByLabel.put(text_contacts, R.id.home_grid_item_contact_teacher);
                    idByLabel.put(text_chats, R.id.home_grid_item_message);
                    idByLabel.put(text_lecture_room, R.id.home_grid_item_lecture_room);
                    idByLabel.put(text_evaluate, R.id.home_grid_item_evaluation);
                    idByLabel.put(text_news, R.id.home_grid_item_news);

                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.home_grid_item_babies:
                                    onViewAllBabies(v);
                                    break;
                                case R.id.home_grid_item_class:
                                    onViewAllClass(v);
                                    break;
                                case R.id.home_grid_item_cookbook:
                                    onCookbook(v);
                                    break;
                                case R.id.home_grid_item_message:
                                    onChatHistory(v);
                                    break;
                                case R.id.home_grid_item_evaluation:
                                    onEvaluation(v);
                                    break;
                                case R.id.home_grid_item_news:
                                    onNews(v);
                                    break;
                                case R.id.home_grid_item_lecture_room:
                                    onLectureRoom(v);
                                    break;
                                case R.id.home_grid_item_topic:
                                    onTopic(v);
                                    break;
                                case R.id.home_grid_item_contact_teacher:
                                    onContactTeacher(v);
                                    break;
                                case R.id.home_grid_item_preview:
                                    onWatchVideo(v);
                                    break;
                            }
                        }
                    };
                    break;
                // Version 6 has no class or babies cells. Its listener therefore has no case for
                // those ids, and a label for them would be hidden because iconByLabel lacks it.
                case 6:
                    gridItems[0] = gridLayout.findViewById(R.id.grid_item_0);
                    gridItems[1] = gridLayout.findViewById(R.id.grid_item_1);
                    gridItems[2] = gridLayout.findViewById(R.id.grid_item_2);
                    gridItems[3] = gridLayout.findViewById(R.id.grid_item_3);
                    gridItems[4] = gridLayout.findViewById(R.id.grid_item_4);
                    gridItems[5] = gridLayout.findViewById(R.id.grid_item_5);
                    gridItems[6] = gridLayout.findViewById(R.id.grid_item_6);
                    gridItems[7] = gridLayout.findViewById(R.id.grid_item_7);
                    gridItems[8] = gridLayout.findViewById(R.id.grid_item_8);

                    iconByLabel.put(text_babysafe, R.drawable.ic_home_grid_item_babysafe);
                    iconByLabel.put(text_preview, R.drawable.ic_home_grid_item_video);
                    iconByLabel.put(text_topic, R.drawable.ic_home_grid_item_topic);
                    iconByLabel.put(text_cookbook, R.drawable.ic_home_grid_item_cookbook);
                    iconByLabel.put(text_teachers, R.drawable.ic_home_grid_item_contact);
                    iconByLabel.put(text_chats, R.drawable.ic_home_grid_item_chat_record);
                    iconByLabel.put(text_lecture_room, R.drawable.ic_home_grid_item_lecture_room);
                    iconByLabel.put(text_evaluate, R.drawable.ic_home_grid_item_evaluation);
                    iconByLabel.put(text_news, R.drawable.ic_home_grid_item_news);

                    idByLabel.put(text_babysafe, R.id.home_grid_item_babysafe);
                    idByLabel.put(text_preview, R.id.home_grid_item_preview);
                    idByLabel.put(text_topic, R.id.home_grid_item_topic);
                    idByLabel.put(text_cookbook, R.id.home_grid_item_cookbook);
                    idByLabel.put(text_teachers, R.id.home_grid_item_contact_teacher);
                    idByLabel.put(text_chats, R.id.home_grid_item_message);
                    idByLabel.put(text_lecture_room, R.id.home_grid_item_lecture_room);
                    idByLabel.put(text_evaluate, R.id.home_grid_item_evaluation);
                    idByLabel.put(text_news, R.id.home_grid_item_news);

                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.home_grid_item_babysafe:
                                    onBabysafe(v);
                                    break;
                                case R.id.home_grid_item_cookbook:
                                    onCookbook(v);
                                    break;
                                case R.id.home_grid_item_contact_teacher:
                                    onContactTeacher(v);
                                    break;
                                case R.id.home_grid_item_message:
                                    onChatHistory(v);
                                    break;
                                case R.id.home_grid_item_evaluation:
                                    onEvaluation(v);
                                    break;
                                case R.id.home_grid_item_news:
                                    onNews(v);
                                    break;
                                case R.id.home_grid_item_lecture_room:
                                    onLectureRoom(v);
                                    break;
                                case R.id.home_grid_item_topic:
                                    onTopic(v);
                                    break;
                                case R.id.home_grid_item_preview:
                                    onWatchVideo(v);
                                    break;
                            }
                        }
                    };
                    break;
            }
            // Up to six functions fit in two rows, so the third row is hidden and the header uses
            // the shorter height. For example, 6 entries fill cells 0-5, while 7 entries show the
            // third row with cells 6-8.
            if(functionCounts < 7) {
                int heightDimen = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height_two_grid_rows);
                header.getLayoutParams().height = heightDimen;
                gridLayout.findViewById(R.id.custom_grid_layout_layer3).setVisibility(View.GONE);
            }
            else {
                gridLayout.findViewById(R.id.custom_grid_layout_layer3).setVisibility(View.VISIBLE);
                header.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
            }
            // Only the first nine entries are used; entries after index 8 are ignored.
            for (int i = 0; i < functionCounts && i <= 8; i++) {
                final JSONObject item = functions.getJSONObject(i);
                final String name = item.optString("name");
                // An unrecognized name leaves its cell invisible rather than gone, so later cells
                // keep their grid positions.
                if(!iconByLabel.containsKey(name)) {
                    gridItems[i].setVisibility(View.INVISIBLE);
                    continue;
                }
                TextView text = (TextView) gridItems[i].findViewById(android.R.id.text1);
                ImageView imgV = (ImageView) gridItems[i].findViewById(android.R.id.icon1);
                final String iconUrl = item.optString("icon");

                text.setText(name);
                int defIcon = iconByLabel.get(name);
                // A server icon URL loads with the bundled icon as placeholder. Without a URL the
                // bundled icon is loaded directly.
                final DrawableRequestBuilder loader;
                if (!TextUtils.isEmpty(iconUrl)) {
                    loader = Glide.with(this).load(iconUrl);
                    loader.placeholder(defIcon);
                } else {
                    loader = Glide.with(this).load(defIcon);
                }
                loader.into(imgV);
                // Giving the cell the mapped id is what lets the click listener, updateBadge and
                // the broadcast receiver find it with findViewById.
                gridItems[i].setId(idByLabel.get(name));
                gridItems[i].setOnClickListener(listener);
                // remember the topic extra
                if (text_topic.equals(name)) {
                    String extra = item.optString("extra");
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("key-topic-extra", extra).apply();
                }
            }
            // Cells past the last entry are hidden. With nine or more entries this loop does not
            // run.
            for (int i = functionCounts; i < 9; i++) {
                gridItems[i].setVisibility(View.INVISIBLE);
            }
            homeSection.addView(gridLayout);
        }
        else if(TheAppLike.isTeacher(this)) {
            getLayoutInflater().inflate(R.layout.home_grid_layout_teacher, homeSection, true);
            int heightDimen = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
            header.getLayoutParams().height = heightDimen;
        }
        else if(TheAppLike.isMaster(this)) {
            getLayoutInflater().inflate(R.layout.home_grid_layout_master, homeSection, true);
            int heightDimen = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
            header.getLayoutParams().height = heightDimen;
        }
        else {
            getLayoutInflater().inflate(R.layout.home_grid_layout_ref, homeSection, true);
            int heightDimen = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
            header.getLayoutParams().height = heightDimen;
        }

        // Missing flags default to enabled for adding parents and group chat, disabled for package
        // buying, empty for jfdu and llgm, and false for play_on_tv.
        boolean addParentByUser = custom.optInt("enable_add_parent_by_user", 1) != 0;
        int groupChat = custom.optInt("enable_group_chat", 1);
        boolean enableBuy = custom.optInt("enable_buy_package", 0) != 0;
        String jfdu = custom.optString("jfdu", "");
        String llgm = custom.optString("llgm", "");
        boolean playOnTV = custom.optBoolean("play_on_tv");
        // All flags go out in one editor and one asynchronous apply.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("enable_add_parent_by_user", addParentByUser)
                .putInt("enable_group_chat", groupChat)
                .putBoolean("enable_buy_package",enableBuy)
                .putString("jfdu",jfdu)
                .putString("llgm",llgm)
                .putBoolean("play_on_tv",playOnTV)
                .apply();
    }


    /**
     * Returns a Completable that, when subscribed, posts an empty form body to the stored server
     * URL plus /logout on the shared client. LogoutCallback gets the emitter and settles it when
     * the call returns. Nothing is sent until subscription, so the onActivityResult paths
     * subscribe after setting up their completion step.
     */
    private Completable requestLogout() {
        return Completable.create(emitter -> {
            String URL = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("key-nodejs-url", null);

            OkHttpClient client = TheAppLike.httpClient;

            RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "");

            Request.Builder builder = new Request.Builder();
            builder.url(URL + "/logout");
            builder.post(body);

            client.newCall(builder.build()).enqueue(new LogoutCallback(MainActivity.this, emitter));
        });
    }

    /**
     * Returns the largest my_index of table type among rows whose read_state is not 1, or 0 when
     * there is none. For topics, the role filter from getTopicSelection is combined with AND, and
     * "1" is appended after its arguments. For example, a filter with two placeholders and
     * arguments {"3","7"} becomes filter AND read_state != ? with {"3","7","1"}.
     */
    private int queryLatestIndex(String type) {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor cursor;
        String selection;
        String[] selectionArgs;
        if (type.equals("topic")) {
            String filter = TheAppLike.getTopicSelection(this);
            String[] selArgsClass = TheAppLike.getTopicSelectionArgs(this, schoolIndex, classIndex);
            if (!TextUtils.isEmpty(filter)) {
                selection = filter + " AND " + "read_state" + " != ?";

                String[] tmp = new String[selArgsClass.length + 1];
                System.arraycopy(selArgsClass, 0, tmp, 0, selArgsClass.length);
                tmp[tmp.length - 1] = String.valueOf(1);

                selectionArgs = tmp;
            } else {
                selectionArgs = new String[]{String.valueOf(1)};
                selection = "read_state!= ?";
            }
        } else {
            selection = "read_state!= ?";
            selectionArgs = new String[]{String.valueOf(1)};
        }
        // Sorting by my_index descending with limit "1" makes the single returned row the maximum.
        cursor = db.query(type, new String[]{"my_index"}, selection, selectionArgs, null, null, "my_index DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("my_index"));
            }
        } finally {
            cursor.close();
        }
        // Zero means no unread rows, so badgeVisibility can only show the badge when the latest
        // index exceeds the stored one.
        return 0;
    }

    /**
     * Writes the baby's latest attendance record into the text view and returns whether it did.
     * The record is the one with the greatest punchedtime. No record, or an exception while
     * building the text, clears the view and returns false.
     */
    private boolean bindAttendance(int babyIndex, TextView attendance) {
        // babyIndex goes in through %d, so only an integer reaches the SQL text.
        String fmtSQL = "SELECT * FROM %s WHERE %s=%d ORDER BY %s DESC LIMIT 1";
        String sql = String.format(fmtSQL, "attendence", "baby_index", babyIndex, "punchedtime");

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor cursor = db.rawQuery(sql,null);
        try {
            if(cursor.moveToFirst()) {
                int direct = cursor.getInt(cursor.getColumnIndex("direct"));
                // direct 2 marks an absence. Otherwise 0 is shown as in school and any other value
                // as out of school.
                boolean absent = direct == 2;
                String time = cursor.getString(cursor.getColumnIndex("punchedtime"));
                // The time is reformatted from yyyy-MM-dd HH:mm:ss to the hh:mm resource pattern.
                // If parsing fails, the raw string is shown as is.
                try {
                    String fmt = getString(R.string.time_in_hh_mm);
                    SimpleDateFormat formatter = new SimpleDateFormat(fmt);
                    SimpleDateFormat fmtIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = fmtIn.parse(time);
                    time = formatter.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    attendance.setText(null);
                    if (absent) {
                        try {
                            String descripton = cursor.getString(cursor.getColumnIndex("description"));
                            String line = null;
                            // An absence description is expected as day count, slash, then text.
                            // For example "3/fever" shows the absent-days prefix for 3, two tabs,
                            // then "fever". With no slash, such as "2", only the prefix is shown.
                            // The substring keeps later slashes, so "3/a/b" shows "a/b".
                            String[] items = descripton.split("/");
                            if(items.length > 1) {
                                String dayString = items[0];
                                line = descripton.substring(dayString.length() + 1);
                                String prefixString = getString(R.string.absent_d_day, Integer.parseInt(dayString));
                                attendance.append(prefixString);
                                attendance.append("\t\t");
                            }
                            else {
                                line = getString(R.string.absent_d_day, Integer.parseInt(items[0]));
                            }

                            attendance.append(line);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String text = cursor.getString(cursor.getColumnIndex("description"));
                        attendance.append(time);
                        attendance.append("\t\t");
                        String prefix = direct == 0 ? getString(R.string.in_school) : getString(R.string.out_school);
                        attendance.append(prefix);
                        attendance.append("\t\t");
                        attendance.append(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    attendance.setText(null);
                    return false;
                }
            }
            else {
                attendance.setText(null);
                return false;
            }
        }
        finally {
            cursor.close();
        }
        return true;
    }

    /**
     * Shows the header cake when the preference birthday-cake-<babyIndex> holds JSON whose date
     * equals today in yyyy-MM-dd. The JSON is stored as the view tag for onCakeClicked. With
     * played true, used by the broadcast, the cake grows in and the effect plays when the
     * animation ends; otherwise the effect plays at once. The effect plays only if TheAppLike
     * allows it.
     */
    private void showBirthdayCake(int babyIndex, boolean played) {
        String key = "birthday-cake-" + babyIndex;
        String content = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
        final View cake = findViewById(R.id.home_header_cake);

        // Hiding first means a cake saved for another day, a missing entry or bad JSON all leave
        // no cake.
        cake.setVisibility(View.GONE);
        if(TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(content);
            String date = json.getString("date");
            String dateFmt = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if(!date.equals(dateFmt)) {
                return;
            }
            cake.setVisibility(View.VISIBLE);
            cake.setTag(json);
            if(played) {
                // The pivot at the bottom makes the scale-up grow upward from the cake's base.
                cake.setPivotY(cake.getHeight());
                cake.setScaleY(0);
                cake.animate().scaleY(1);
                cake.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(TheAppLike.shouldPlayCakeEffect(MainActivity.this)) {
                            TheAppLike.playEffect(MainActivity.this);
                        }
                    }
                });
            }
            else {
                if(TheAppLike.shouldPlayCakeEffect(this)) {
                    TheAppLike.playEffect(this);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the header background in this order: the user-chosen URL, then the default URL, then
     * the bundled drawable. A failed URL load also falls back to the bundled drawable. Each
     * success sets the drawable itself and returns true, so Glide does not set the image a second
     * time. The previous BackgroundHolder is released before a new one wraps the canvas.
     */
    private void loadProfileBackground() {
        final ImageView canvas = (ImageView) findViewById(R.id.profile_canvas);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String tmpUrl = pref.getString("profile_background", null);
        String defUrl = pref.getString("profile_background_default", null);
        final String url = TextUtils.isEmpty(tmpUrl) ? defUrl : tmpUrl;
        final DrawableRequestBuilder load;
        if (!TextUtils.isEmpty(url)) {
            load = Glide.with(this).load(url);
            load.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    DrawableRequestBuilder tmp = Glide.with(MainActivity.this).load(R.drawable.main_header_bg);
                    tmp.listener(new RequestListener<Integer, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            canvas.setImageDrawable(resource);
                            if(null != backgroundHolder){
                                backgroundHolder.release();
                                backgroundHolder = null;
                            }
                            backgroundHolder = new BackgroundHolder(canvas);
                            return true;
                        }
                    });
                    tmp.into(canvas);
                    return true;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    canvas.setImageDrawable(resource);
                    if(null != backgroundHolder){
                        backgroundHolder.release();
                        backgroundHolder = null;
                    }
                    backgroundHolder = new BackgroundHolder(canvas);
                    return true;
                }
            });
        }
        else {
            load = Glide.with(this).load(R.drawable.main_header_bg);
            load.listener(new RequestListener<Integer, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    canvas.setImageDrawable(resource);
                    if(null != backgroundHolder){
                        backgroundHolder.release();
                        backgroundHolder = null;
                    }
                    backgroundHolder = new BackgroundHolder(canvas);
                    return true;
                }
            });
        }
        // Starts whichever request was built above, so the listeners fire asynchronously after
        // this method returns.
        load.into(canvas);
    }

    /**
     * Fills one topic page. The sender's photo and name come from TopicsActivity.bindSender, and
     * the name stored in the row is used when that returns false. It also sets the send time and
     * theme, and a thumbnail of the first entry of the photourl JSON array. A photourl that is not
     * a JSON array throws JSONException to the caller.
     */
    private void bindTopicItem(View itemView, Cursor cursor) throws JSONException {
        int senderIndex = cursor.getInt(cursor.getColumnIndex("sender_user_index"));
        ImageView vPhoto = (ImageView) itemView.findViewById(android.R.id.icon1);
        TextView vName = (TextView) itemView.findViewById(android.R.id.text1);
        if(!TopicsActivity.bindSender(this, vPhoto, vName, senderIndex)){
            vName.setText(cursor.getString(cursor.getColumnIndex("sender_user_name")));
        }
        ((TextView) itemView.findViewById(android.R.id.text2)).setText(cursor.getString(cursor.getColumnIndex("sendtime")));
        ((TextView) itemView.findViewById(android.R.id.content)).setText(cursor.getString(cursor.getColumnIndex("theme")));

        ImageView imageView = (ImageView) itemView.findViewById(android.R.id.icon);
        JSONArray photos = new JSONArray(cursor.getString(cursor.getColumnIndex("photourl")));
        // An empty photo array gets the default camera thumbnail. The pager query already skips
        // rows whose photourl is "[]".
        if (photos.length() < 1) {
            imageView.setImageResource(R.drawable.camera_thumb_default);
        }
        else {
            String photoId = photos.getString(0);
            String fullThumb = AppGlobals.thumbnailUrl(photoId);
            Glide.with(this).load(fullThumb).into(imageView);
        }
    }

    /**
     * Looks up today's prize for the baby on a background thread and shows the flower with the
     * prize name as its click tag, or hides the flower when there is none. A flower that is
     * already visible is left alone, so a repeated broadcast does not query or animate again.
     * refreshHeader hides the flower before calling, so a header refresh always queries again.
     */
    private void showPrizeFlower(final ImageView flower, final int baby, final boolean played) {
        if(View.VISIBLE == flower.getVisibility()) {
            return;
        }
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase dataBase = BabyOnlineSQLiteOpenHelper.getDB();
                    Date today = new Date();
                    // Only prizes whose prizetime equals today's yyyy-MM-dd and whose baby_index
                    // matches count, and the first match supplies the name.
                    String dateFmt = new SimpleDateFormat("yyyy-MM-dd").format(today);
                    cursor = dataBase.query(
                            "prize",
                            new String[]{"prizename"},
                            "prizetime" + "=?" + " AND " + "baby_index" + "=?",
                            new String[]{dateFmt, String.valueOf(baby)},
                            null, null, null);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex("prizename"));
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppGlobals.reportException(e);
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object prizeName) {
                super.onPostExecute(prizeName);
                // Only a String result shows the flower. null, from no prize or an error, takes
                // the else branch.
                if (prizeName instanceof String) {
                    flower.setTag(R.id.click_tag, prizeName);
                    flower.setVisibility(View.VISIBLE);
                    if(played) {
                        // As with the cake, the flower scales up from its base when played is
                        // true.
                        flower.setPivotY(flower.getHeight());
                        flower.setScaleY(0);
                        flower.animate().scaleY(1);
                        flower.animate().setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if(TheAppLike.shouldPlayPrizeEffect(MainActivity.this)) {
                                    TheAppLike.playEffect(MainActivity.this);
                                }
                            }
                        });
                    }
                    else {
                        if(TheAppLike.shouldPlayPrizeEffect(MainActivity.this)) {
                            TheAppLike.playEffect(MainActivity.this);
                        }
                    }
                } else {
                    flower.setVisibility(View.GONE);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Rebuilds the home grid and sets the shared index fields from AppGlobals.userInfo and, for
     * parents, the current baby row. It returns false when there is no user info or a required
     * JSON key is missing. Parents use the baby's customization and staff use the user's
     * customization JSON. Without one, the role's fixed layout is inflated.
     */
    private boolean refreshHomeGrid() {
        JSONObject user = AppGlobals.userInfo;
        if (null == user) {
            return false;
        }
        try {
            userIndex = user.getInt("index");
            userName = user.getString("name");
            babyIndex = TheAppLike.getCurrentBabyIndex(this);
            FrameLayout homeSection = (FrameLayout)findViewById(R.id.home_grid_container);
            // The old grid is removed first, because this method runs again from refreshAll and
            // after request code 4102.
            homeSection.removeAllViews();
            View header = findViewById(R.id.home_header_ref);
            if (TheAppLike.isParent(this)) {
                Cursor baby = TheAppLike.queryCurrentBaby(this);
                classIndex = baby.getInt(baby.getColumnIndex("class_index"));
                schoolIndex = baby.getInt(baby.getColumnIndex("school_index"));
                babyName = baby.getString(baby.getColumnIndex("name"));
                baby.close();
                // A parent's grid follows the current baby's customization, so switching babies
                // can change the grid.
                JSONObject json = TheAppLike.getBabyCustomization(this, babyIndex);
                if(null != json) {
                    buildCustomGrid(homeSection, header, json);
                }
                else {
                    getLayoutInflater().inflate(R.layout.home_grid_layout_ref, homeSection, true);
                    header.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
                }
            } else {
                if (TheAppLike.isTeacher(this)) {
                    classIndex = user.getInt("class_index");
                    schoolIndex = user.getInt("school_index");
                } else {
                    // Users who are neither parent nor teacher are school-wide, so classIndex is
                    // 0.
                    schoolIndex = user.getInt("school_index");
                    classIndex = 0;
                }
                JSONObject json = user.optJSONObject("customization");
                if(null != json)
                {
                    buildCustomGrid(homeSection,header,json);
                }
                else {
                    if(TheAppLike.isTeacher(this))
                    {
                        getLayoutInflater().inflate(R.layout.home_grid_layout_teacher, homeSection, true);
                    }
                    else {
                        getLayoutInflater().inflate(R.layout.home_grid_layout_master, homeSection, true);
                    }
                    header.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
                }
            }
            // The header height was changed through its layout params above, and requestLayout
            // applies it.
            header.requestLayout();

            if (!TheAppLike.isParent(this)) {
                // Staff get the floating menu after a one-second delay. Masters have the fab3
                // button removed first, and tapping outside closes the menu.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TheAppLike.isMaster(MainActivity.this)) {
                            FloatingActionButton item = (FloatingActionButton) actionMenu.findViewById(R.id.fab3);
                            if(null != item) {
                                actionMenu.removeMenuButton(item);
                            }
                        }
                        actionMenu.showMenuButton(true);
                        actionMenu.setClosedOnTouchOutside(true);
                    }
                }, 1000);
            }
            else {
                // Parents never see the menu, and it is hidden without animation.
                actionMenu.hideMenuButton(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppGlobals.reportException(e);
            return false;
        }
        return true;
    }

    /**
     * Refreshes unread badges. With null, it refreshes each of five known cells that exists in the
     * current grid. With a cell, child 0 of the cell is the badge dot, shown when its table has
     * unread rows past the stored index, and child 1 pulses when the dot is visible.
     */
    private void updateBadge(View v) {
        if (null == v) {
            v = findViewById(R.id.home_grid_item_message);
            if (null != v) {
                updateBadge(v);
            }
            v = findViewById(R.id.home_grid_item_news);
            if (null != v) {
                updateBadge(v);
            }
            v = findViewById(R.id.home_grid_item_topic);
            if (null != v) {
                updateBadge(v);
            }
            v = findViewById(R.id.home_grid_item_preview);
            if (null != v) {
                updateBadge(v);
            }
            v = findViewById(R.id.home_grid_item_lecture_room);
            if (null != v) {
                updateBadge(v);
            }
        } else {
            // -1111 is no View visibility value, so an id without a case below leaves the cell
            // untouched and starts no animation.
            int visibility = -1111;
            switch (v.getId()) {
                case R.id.home_grid_item_message: {
                    ViewGroup viewGroup = (ViewGroup) v;
                    visibility = badgeVisibility("im_msg");
                    viewGroup.getChildAt(0).setVisibility(visibility);
                }
                break;
                case R.id.home_grid_item_news: {
                    ViewGroup viewGroup = (ViewGroup) v;
                    visibility = badgeVisibility("notify");
                    viewGroup.getChildAt(0).setVisibility(visibility);
                }
                break;
                case R.id.home_grid_item_topic: {
                    ViewGroup viewGroup = (ViewGroup) v;
                    visibility = badgeVisibility("topic");
                    viewGroup.getChildAt(0).setVisibility(visibility);
                }
                break;
                case R.id.home_grid_item_lecture_room: {
                    ViewGroup viewGroup = (ViewGroup) v;
                    visibility = badgeVisibility("knowledge");
                    viewGroup.getChildAt(0).setVisibility(visibility);
                }
                break;
                case R.id.home_grid_item_cookbook: {
                    ViewGroup viewGroup = (ViewGroup) v;
                    visibility = badgeVisibility("cookbook");
                    viewGroup.getChildAt(0).setVisibility(visibility);
                }
                break;
            }
            if (visibility == View.VISIBLE) {
                View c = ((ViewGroup) v).getChildAt(1);
                AnimatorSet set=new AnimatorSet();
                ObjectAnimator restoreX = ObjectAnimator.ofFloat(c, View.SCALE_X, 1f);
                ObjectAnimator restoreY = ObjectAnimator.ofFloat(c, View.SCALE_Y, 1f);
                ObjectAnimator growX = ObjectAnimator.ofFloat(c, View.SCALE_X, 1.3f);
                ObjectAnimator growY = ObjectAnimator.ofFloat(c, View.SCALE_Y, 1.3f);
                // Both scale-ups start together. The return to 1x on both axes starts only after
                // both have ended, giving a pulse to 1.3x and back with 500 ms per half.
                set.play(restoreX).with(restoreY).after(growX).after(growY);
                // Each animator in the set lasts 500 ms, so the whole pulse takes one second.
                set.setDuration(500);
                set.setInterpolator(new AccelerateInterpolator());
                set.start();
            }
        }
    }

    /**
     * Compares the table's latest unread index with the one saved by markBadgeSeen. For example,
     * latest 12 and saved 10 shows the badge; after markBadgeSeen stores 12, 12 > 12 is false and
     * it hides. The saved default is 0, so any unread row with a positive index shows the badge
     * before the first visit.
     */
    private int badgeVisibility(String type) {
        int latestIndex = queryLatestIndex(type);
        int seenIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt(type,0);

        return latestIndex > seenIndex ? View.VISIBLE : View.GONE;
    }

    /**
     * Starts the crop screen with the source image and a target file in the app's private files
     * directory, named by the current time in milliseconds. The result arrives in onActivityResult
     * under the given code, and code 4112 reads the target back from croped-img-path.
     */
    private static void startImageCrop(Activity activity, Uri url, int code) {
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("original-img-path", url);
        File targetFile = activity.getFileStreamPath(String.valueOf(System.currentTimeMillis()));
        Uri uri = Uri.fromFile(targetFile);
        intent.putExtra("croped-img-path", uri);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Starts the socket service for every role. Parents also request the current baby's info and
     * events, and teachers and masters start the staff task when TheAppLike says it should run.
     */
    private void startBackgroundServices() {
        SocketIOService.start(this);
        if(TheAppLike.isParent(this)) {
            KBBIntentService.requestBabyInfo(this, babyIndex);
            KBBIntentService.requestBabyEvents(this, babyIndex);
        }
        if(TheAppLike.isMaster(this) || TheAppLike.isTeacher(this)) {
            if(TheAppLike.shouldStartStaffTask(this)){
                TheAppLike.startStaffTask(this);
            }
        }
    }

    /**
     * Attaches an update marker to the settings button when the cached_version string sorts after
     * the installed versionName and that version has not been ignored. The comparison is character
     * by character, ignoring case; for example "2.3.0" against "2.4.0" differs at 3 < 4, which
     * counts as an update.
     */
    private void checkForUpdate() {
        View settingsButton = findViewById(R.id.main_toolbar_settings);
        // Any object left under click_tag from an earlier call gets its j() call and the tag is
        // cleared before the check runs again.
        d.b.a.b pop = (d.b.a.b) settingsButton.getTag(R.id.click_tag);
        if (null!= pop) {
            pop.j();
            settingsButton.setTag(R.id.click_tag, null);
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            String defaultVersion = info.versionName;
            // With no cached version the installed one is used, which compares equal, so nothing
            // is attached.
            String ver = PreferenceManager.getDefaultSharedPreferences(this).getString("cached_version", defaultVersion);
            if(info.versionName.compareToIgnoreCase(ver) < 0) {
                if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ignore_version_" + ver, false)) {
                    d.b.a.b builder = d.b.a.a.a(this);
                    builder.d(20);
                    builder.a(settingsButton);
                    // The object is kept on the button's tag so onSettings can find it when the
                    // button is pressed.
                    settingsButton.setTag(R.id.click_tag, builder);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the profile header. Parents see the baby's name, photo, school and class, the latest
     * attendance line, the prize flower and the birthday cake. Staff see their own person row,
     * school and class, and the attendance button. Parents read babyName, babyIndex and the
     * current baby row, so refreshHomeGrid must have run first.
     */
    protected void refreshHeader() {
        View profile = findViewById(R.id.home_header_ref);

        loadProfileBackground();
        final TextView nameView = (TextView) profile.findViewById(android.R.id.text1);
        final TextView classInfo = (TextView) findViewById(android.R.id.text2);
        final ImageView photo = (ImageView) profile.findViewById(android.R.id.icon);
        TextView attendance = (TextView) profile.findViewById(R.id.home_baby_attence);
        ImageView flower = (ImageView) profile.findViewById(R.id.home_header_flower);
        // Hiding the flower first makes showPrizeFlower query again instead of returning early
        // because the flower is still visible.
        flower.setVisibility(View.GONE);

        final View optionsButton = findViewById(R.id.main_toolbar_options);
        final View attendanceButton = findViewById(R.id.main_toolbar_attendance);
        if (TheAppLike.isParent(this)) {
            nameView.setText(this.babyName);

            Cursor baby = TheAppLike.queryCurrentBaby(this);
            String photoId = baby.getString(baby.getColumnIndex("photourl"));
            int cls = baby.getInt(baby.getColumnIndex("class_index"));
            int school = baby.getInt(baby.getColumnIndex("school_index"));

            baby.close();
            if (!TextUtils.isEmpty(photoId)) {
                String fullThumb = AppGlobals.thumbnailUrl(photoId);
                final DrawableRequestBuilder load = Glide.with(this).load(fullThumb);
                load.placeholder(R.drawable.default_baby_icon);
                // Decoding at the avatar size keeps memory use down, and dontAnimate stops a fade
                // from the placeholder.
                load.override(getResources().getDimensionPixelSize(R.dimen.header_avatar_size), getResources().getDimensionPixelSize(R.dimen.header_avatar_size));
                load.dontAnimate();
                load.into(photo);
            } else {
                photo.setImageResource(R.drawable.default_baby_icon);
            }
            showPrizeFlower(flower, this.babyIndex,false);
            showBirthdayCake(babyIndex, false);
            classInfo.setText(String.format("%s %s", TheAppLike.getSchoolName(school), TheAppLike.getClassName(cls)));
            attendance.setVisibility(View.VISIBLE);
            bindAttendance(this.babyIndex, attendance);

            TheAppLike.onBabyHeaderShown();
            // Parents get neither toolbar button. Staff get the attendance button but not the
            // attendance line.
            optionsButton.setVisibility(View.GONE);
            attendanceButton.setVisibility(View.GONE);
        } else {
            optionsButton.setVisibility(View.GONE);
            attendanceButton.setVisibility(View.VISIBLE);
            attendance.setVisibility(View.GONE);
            JSONObject user = AppGlobals.userInfo;
            try {
                // With no user info the staff header is left with only the button changes above.
                if(null == user) {
                    return;
                }
                int index = user.getInt("index");
                SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();
                //query oneself record
                Cursor cursor = database.query(
                        "person",
                        null,
                        "my_index" + "=?",
                        new String[]{String.valueOf(index)},
                        null,
                        null,
                        null);

                if (cursor.moveToFirst()) {
                    nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
                    String photoId = cursor.getString(cursor.getColumnIndex("photourl"));
                    if (!TextUtils.isEmpty(photoId)) {
                        String fullThumb = AppGlobals.thumbnailUrl(photoId);
                        DrawableRequestBuilder load = Glide.with(this).load(fullThumb);
                        load.placeholder(R.drawable.ic_user);
                        load.override(getResources().getDimensionPixelSize(R.dimen.header_avatar_size), getResources().getDimensionPixelSize(R.dimen.header_avatar_size));
                        load.dontAnimate();
                        load.into(photo);
                    } else {
                        photo.setImageResource(R.drawable.ic_user);
                    }
                } else {
                    // A missing own row is raised as a JSONException, so the shared catch reports
                    // it. The school and class line is then left unset.
                    cursor.close();
                    throw (new JSONException("mySelf is empty!!!"));
                }
                cursor.close();
                classInfo.setText(String.format("%s %s", user.getString("school_name"), user.getString("class_name")));
            } catch (JSONException e) {
                AppGlobals.reportException(e);
            }
        }
    }

    /**
     * Rebuilds the content pager. Pages are the publish rows first, then topic rows with photos,
     * then the app-info page unless it is hidden. For example, with 2 publish rows and the info
     * page shown, 4-2 = 2 topics is reduced to 1, giving 2+1+1 = 4 pages. With 4 publish rows the
     * topic count is raised back to 1, so up to 6 pages are possible. It also wires the indicator
     * to restart the auto-scroll timer on each page change.
     */
    protected void refreshContentPager() {
        if(null != topicCursor) {
            topicCursor.close();
        }
        if(null != publishCursor) {
            publishCursor.close();
        }
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        publishCursor = db.query(
                "publish",
                null,
                "(type=1 OR type=3)" + " AND " + "content" + " != ''",
                null,
                null, null,
                "my_index DESC",
                String.valueOf(4));

        publishCursor.moveToFirst();
        int publishCount = publishCursor.getCount();
        // The adapter is detached first, so the old adapter's destroyItem runs while pageViews
        // still refers to the old array, which is replaced further down.
        contentPager.setAdapter(null);

        String selection = TheAppLike.getTopicSelection(this);
        String[] selArgs = TheAppLike.getTopicSelectionArgs(this, schoolIndex, classIndex);
        String[] selectionArgs;
        // A topic filter containing its own selection gets "[]" appended as the last argument, and
        // without one the photourl test stands alone.
        if (TextUtils.isEmpty(selection)) {
            selectionArgs = new String[]{"[]"};
            selection = "photourl" + " != ?";
        } else {
            selectionArgs = new String[selArgs.length + 1];
            System.arraycopy(selArgs, 0, selectionArgs, 0, selArgs.length);
            selection = selection + " AND " + "photourl" + " != ?";
            selectionArgs[selectionArgs.length - 1] = "[]";
        }
        int topicCount = 4 - publishCount;
        // The pre-decrement keeps a slot for the info page when it is shown.
        int shouldBeCount = TheAppLike.isAppInfoPageHidden() ? topicCount : --topicCount;
        // At least one topic is always requested, even when publish rows fill all four slots.
        if(shouldBeCount < 1){
            shouldBeCount = 1;
        }
        topicCursor = db.query(
                "topic",
                null,
                selection,
                selectionArgs,
                null, null,
                "sendtime" + " DESC",
                String.valueOf(shouldBeCount));
        topicCursor.moveToFirst();

        // One page per publish row and per topic row, plus one for the application-info page when
        // it is not hidden. This length is the adapter's count, and position getCount() - 1 is
        // then the info page.
        int pageCount = publishCursor.getCount() + topicCursor.getCount();
        if(!TheAppLike.isAppInfoPageHidden()) {
            pageCount++;
        }
        pageViews = new View[pageCount];
        contentPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews[position]);
                pageViews[position] = null;
            }

            @Override
            public int getCount() {
                return pageViews.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                int publishCount = publishCursor.getCount();
                // Positions at or past the publish rows, except the info page, belong to topics. A
                // position beyond the topic rows yields no view, and null is stored for that slot.
                if(position >= publishCount && (TheAppLike.isAppInfoPageHidden() || position != getCount() - 1)) {
                    if(position < publishCount + topicCursor.getCount()) {
                        view = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_pager_item, container, false);
                        container.addView(view);
                        // The topic row for this page is its position minus the number of publish
                        // rows, because publish rows come first.
                        topicCursor.moveToPosition(position - publishCount);
                        try {
                            bindTopicItem(view, topicCursor);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The shared cursor is moved again at click time, because
                                    // binding other pages may have moved it since this page was
                                    // built.
                                    topicCursor.moveToPosition(position - publishCursor.getCount());
                                    int topicIdx = topicCursor.getInt(topicCursor.getColumnIndex("_id"));
                                    openTopic(topicIdx);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppGlobals.reportException(e);
                        }
                    }
                }
                else {
                    view = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_pager_appinfo, container, false);

                    final ImageView img = (ImageView) view.findViewById(R.id.main_pager_item_appinfo_img);
                    final View vUnread = view.findViewById(R.id.main_pager_item_appinfo_unred);

                    DrawableRequestBuilder load;
                    if(!TheAppLike.isAppInfoPageHidden() && position == getCount() - 1) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        // The unread dot on the info page shows until the user opens that page
                        // once, which stores app-info-viewed.
                        vUnread.setVisibility(preferences.getBoolean("app-info-viewed", false)
                                ? View.GONE : View.VISIBLE);

                        if(TheAppLike.isKfktEdition()) {
                            load = Glide.with(MainActivity.this).load(R.drawable.app_desc_banner_kfkt);
                        }
                        else {
                            load = Glide.with(MainActivity.this).load(R.drawable.app_desc_banner_default);
                        }
                    }
                    else {
                        // A publish page reads the row at its own position, since publish rows
                        // occupy positions 0 to count-1.
                        int column = publishCursor.getColumnIndex("content");
                        publishCursor.moveToPosition(position);
                        String url = publishCursor.getString(column);

                        column = publishCursor.getColumnIndex("read");
                        // read equal to 1 hides the dot, and a click below sets it.
                        vUnread.setVisibility(publishCursor.getInt(column) == 1 ? View.GONE : View.VISIBLE);

                        TextView titleView = (TextView) view.findViewById(android.R.id.text1);
                        String title = publishCursor.getString(publishCursor.getColumnIndex("title"));

                        if (TextUtils.isEmpty(title)) {
                            titleView.setVisibility(View.GONE);
                        } else {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        titleView.setText(title);

                        load = Glide.with(MainActivity.this).load(url);
                    }
                    load.into(img);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dot is hidden at once, before any database update.
                            vUnread.setVisibility(View.GONE);
                            if(!TheAppLike.isAppInfoPageHidden() && position == getCount() - 1) {
                                // In that edition the info page does nothing when clicked, and
                                // app-info-viewed is not stored.
                                if(TheAppLike.isKfktEdition()) {
                                    return;
                                }
                                // app info
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("app-info-viewed", true).apply();
                                try {
                                    String weburl = AppGlobals.userInfo.getString("app_info_url");
                                    if(TextUtils.isEmpty(weburl)) {
                                        return;
                                    }
                                    final Intent it = new Intent(MainActivity.this, WebViewActivity.class);
                                    it.putExtra("extra-title", getString(com.melraro.android.library.mpu.R.string.app_name));
                                    it.putExtra("extra-web-url", weburl);

                                    startActivity(it);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                // The row is marked read and the cursor re-queried with the same
                                // query, so later binds see read = 1. Sorting by my_index keeps
                                // the same row at this position unless newer rows arrived.
                                publishCursor.moveToPosition(position);
                                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                                ContentValues values = new ContentValues();
                                values.put("read", 1);
                                String selection = "_id" + "=?";
                                String[] selArgs = new String[]{String.valueOf(publishCursor.getInt(publishCursor.getColumnIndex("_id")))};
                                db.update("publish", values, selection, selArgs);
                                publishCursor.close();
                                publishCursor = db.query(
                                        "publish",
                                        null,
                                        "(type=1 OR type=3) AND content != ''",
                                        null,
                                        null, null,
                                        "my_index DESC",
                                        String.valueOf(4));
                                publishCursor.moveToPosition(position);
                                String json = publishCursor.getString(publishCursor.getColumnIndex("medias"));
                                try {
                                    // the media list must be a valid JSON array
                                    new JSONArray(json);

                                    int contentType = publishCursor.getInt(publishCursor.getColumnIndex("type"));
                                    // Only type 3 opens a screen, showing the cameras from the
                                    // media JSON. Type 1 rows are just marked read.
                                    switch (contentType) {
                                        case 3:
                                            Intent intent = new Intent(MainActivity.this, PublishedCamerasActivity.class);
                                            intent.putExtra("extra-cameras", json);
                                            intent.putExtra("extra_user_index", userIndex);
                                            startActivity(intent);
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    container.addView(view);
                }
                pageViews[position] = view;
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });
        // Passing true draws pages in reverse order, which the page transformer's effect relies
        // on.
        contentPager.setPageTransformer(true, new HomePageTransformer());

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.home_pager_inicator);
        indicator.setViewPager(contentPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                handler.removeCallbacks(MainActivity.this.autoScrollRunnable);
                // The timer restarts only while the pager has more than one attached child view,
                // so a single page does not scroll.
                if (contentPager.getChildCount() > 1) {
                    handler.postDelayed(MainActivity.this.autoScrollRunnable, 5000);
                }


            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Rebuilds the grid and header, then restarts the socket service, for example after settings
     * returns result 3.
     */
    public void refreshAll() {
        refreshHomeGrid();
        refreshHeader();
        SocketIOService.stop(this);
        SocketIOService.start(this);
    }

    /**
     * An _id of 0 opens the topic list and any other value opens that topic's detail screen.
     * Parents and teachers pass class and school, and masters only the school. Code 4103 marks
     * topics seen when the screen returns.
     */
    public void openTopic(int _id) {
        Intent intent = new Intent(this, 0 == _id ? TopicsActivity.class : TopicDetailActivity.class);
        intent.putExtra("extra_user_index", userIndex);
        if (TheAppLike.isParent(this)
                || TheAppLike.isTeacher(this)) {
            intent.putExtra("extra-class-idx", classIndex);
            intent.putExtra("extra-school-idx", schoolIndex);
        } else if (TheAppLike.isMaster(this)) {
            intent.putExtra("extra-school-idx", schoolIndex);
        }
        intent.putExtra("_id", _id);
        startActivityForResult(intent, 4103);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //goto settings
        if (4099 == requestCode) {
            if (2 == resultCode) { //logout
                Timber.e("logout...");
                // The progress dialog cannot be cancelled, so it stays until the logout call
                // completes.
                final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this, "正在注销", "请稍后", false);
                SocketIOService.stop(this);

                // The completion step runs on the main thread. It clears user info, the stored
                // login and all cookies, then ensureLoggedIn(false) moves to the login screen and
                // finishes this one.
                requestLogout().observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> {
                    AppGlobals.userInfo = null;
                    AppGlobals.saveLogin(MainActivity.this, null);
                    progressDialog.dismiss();

                    ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
                    runOnUiThread(() -> ensureLoggedIn(false));
                }).subscribe();
                return;
            } else if (3 == resultCode)
            {
                refreshAll();
                return;
            } else if (4 == resultCode) {
            } else if (5 == resultCode) { // delete account
                final Intent intent = new Intent(this, DeleteUserActivity.class);
                // Deletion returns under 4115, which runs the same logout sequence when it
                // succeeds.
                startActivityForResult(intent, 4115);
                return;
            } else {
                return;
            }
        } else if (4115 == requestCode) {

            // Only a confirmed deletion, RESULT_OK, logs out; any other result leaves the session
            // as it was.
            if (RESULT_OK != resultCode) return;

            final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this, "正在注销", "请稍后", false);
            SocketIOService.stop(this);

            requestLogout().observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> {
                AppGlobals.userInfo = null;
                AppGlobals.saveLogin(MainActivity.this, null);
                progressDialog.dismiss();

                ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
                runOnUiThread(() -> ensureLoggedIn(false));
            }).subscribe();
            return;

        } else {
            if (4102 == requestCode) {
                // Code 4102: a failed result closes this screen. On success the user JSON is saved
                // synchronously with commit before the screen is rebuilt.
                if (RESULT_OK != resultCode) {
                    this.finish();
                    return;
                }
                String user = AppGlobals.userInfo.toString();
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("extra_user_info", user).commit();
                refreshHomeGrid();
                startBackgroundServices();
                refreshHeader();


                // Badges are recomputed for every grid cell, because the grid was just rebuilt.
                updateBadge(null);
            } else if (4107 == requestCode && RESULT_OK == resultCode) {
                // Code 4107 comes from onAvatarClicked, and a successful profile edit shows up in
                // the header.
                refreshHeader();
                return;
            } else {
                if (4110 == requestCode) {
                    // Code 4110 comes from onNews, and returning from notifications marks them
                    // seen and refreshes that badge.
                    markBadgeSeen("notify");
                    updateBadge(findViewById(R.id.home_grid_item_news));
                    return;
                }
                // Code 4103, from openTopic, is handled in the else branch further down.
                if (4103 != requestCode) {

                    if (4108 == requestCode) {
                        // Code 4108 comes from onChatHistory and marks chat messages seen.
                        markBadgeSeen("im_msg");
                        updateBadge(findViewById(R.id.home_grid_item_message));
                        return;
                    }
                    if (4104 == requestCode) {
                        // Code 4104 comes from onWatchVideo, and the preview badge is refreshed
                        // only on RESULT_OK.
                        if (RESULT_OK == resultCode) {
                            updateBadge(findViewById(R.id.home_grid_item_preview));
                        }
                        return;
                    } else {
						if (4111 == requestCode) {
							// Code 4111 is the image picker from onSetProfileBackground. The
							// picked file is sent to the crop screen, whose result comes back as
							// 4112.
							if(data == null) {
								return;
							}
							if(data != null && resultCode == RESULT_OK) {
								try {
                                    Uri uri = data.getParcelableExtra("EXTRA_IMAGE_URL");
                                    if(uri == null) {
                                        return;
                                    }
                                    String imagePath = uri.getPath();
                                    if(imagePath == null) {
                                        return;
                                    }
									startImageCrop(this, Uri.fromFile(new File(imagePath)) , 4112);
								} catch (Exception e) {
									Log.e("MainActivity", "Error while creating temp file", e);
								}
							}
							return;
						} else if(requestCode == 4112) {
							if(resultCode == RESULT_OK)
							{
								// Code 4112: the cropped image is uploaded to the server's /image
								// endpoint. The returned URL is then posted as profile_background
								// to /user/<userIndex>. Only an HTTP 200 stores the URL and
								// reloads the background, and every failure shows a toast.
								Uri uri = data.getParcelableExtra("croped-img-path");
                                if (uri == null) {
                                    Toast.makeText(this, R.string.crop_photo_failed, Toast.LENGTH_SHORT).show();
                                    return;
                                }
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
								final String URL = preferences.getString("key-nodejs-url", null);
								final String uploadUrl = URL + "/image";
								UploadHelper.upload(this, uri, uploadUrl, null, new UploadHelper.CallbackAdapter(new Handler()) {
									@Override
									public void onDone(String url, Throwable throwable, int statusCode) {
										// An empty URL from the upload means it failed, so the
										// profile is not updated.
										if(TextUtils.isEmpty(url)) {
											Toast.makeText(MainActivity.this, R.string.change_background_failed,Toast.LENGTH_SHORT).show();
											return;
										}
										OkHttpClient client = TheAppLike.httpClient;

										RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TheAppLike.encodeForm("profile_background", url));

										Request.Builder builder = new Request.Builder();

										builder.url(URL + "/user/" + userIndex);
										builder.post(body);

										client.newCall(builder.build()).enqueue(new Callback() {

											@Override
											public void onResponse(Call call, Response response) {
												response.close();
												if(response.code() == HttpURLConnection.HTTP_OK) {
													// OkHttp callbacks run off the main thread, so
													// preference and view updates go through
													// runOnUiThread.
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("profile_background", url).apply();
															loadProfileBackground();
														}
													});
												}
												else {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															Toast.makeText(MainActivity.this, R.string.change_background_failed,Toast.LENGTH_SHORT).show();
														}
													});
												}
											}


											@Override
											public void onFailure(Call call, IOException e) {
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(MainActivity.this, R.string.change_background_failed,Toast.LENGTH_SHORT).show();
													}
												});
											}
										});

									}
								});
							}
							return;
						} else if (4113 == requestCode) {
							// Code 4113 comes from onLectureRoom and marks knowledge items seen.
							markBadgeSeen("knowledge");
							updateBadge(findViewById(R.id.home_grid_item_lecture_room));
							return;
						}
                        else if(4114 == requestCode) {
                            // Code 4114 stops the socket service, clears the login and checks
                            // again, with auto-login only when the result was RESULT_OK.
                            SocketIOService.stop(this);
                            AppGlobals.saveLogin(this, null);
                            ensureLoggedIn(RESULT_OK == resultCode);
                        }
                        // Every other request code, such as 4106 from the attendance screens,
                        // changes nothing.
                        return;
                    }
                } else {
                    // Code 4103: topics are marked seen. The pager is refreshed only for RESULT_OK
                    // or result 111, and other results return here.
                    markBadgeSeen("topic");
                    updateBadge(findViewById(R.id.home_grid_item_topic));
                    if(resultCode == RESULT_OK || 111 == resultCode) {
                    }
                    else {
                        return;
                    }
                }
            }
        }
        // Reached only for 4099 with result 4, successful 4102, and 4103 with RESULT_OK or 111.
        refreshContentPager();
    }

    /**
     * Opens the medication schedule screen for the current baby after closing the options popup.
     */
    public void onAddPill(View anchor) {
        if (null != optionsPopup) {
            optionsPopup.dismiss();

        }
        Intent intent = new Intent(this, AddMedicationScheduleActivity.class);
        intent.putExtra("extra-baby-idx", babyIndex);
        intent.putExtra("extra-baby-name", babyName);
        startActivity(intent);
    }

    /**
     * Reads the current baby index from TheAppLike at click time rather than the babyIndex field.
     */
    public void onAskLeave(View anchor) {
        if (null != optionsPopup) {
            optionsPopup.dismiss();
        }
        Intent intent = new Intent(this, AskForLeaveActivity.class);
        intent.putExtra("extra-baby-idx", TheAppLike.getCurrentBabyIndex(this));
        intent.putExtra("extra_user_index", userIndex);
        startActivity(intent);
    }


    /**
     * Parents open the baby profile, filled from the current baby row. Staff open their own user
     * profile, and both return under 4107 so the header can refresh.
     */
    public void onAvatarClicked(View anchor) {
        boolean isBaby = TheAppLike.isParent(this);
        Intent intent = new Intent(this, isBaby
                ? BabyProfileActivity.class
                : UserProfileActivity.class);

        if (isBaby) {
            Cursor baby = TheAppLike.queryCurrentBaby(this);
            intent.putExtra("extra-baby-idx", babyIndex);
            intent.putExtra("extra_user_index", userIndex);
            intent.putExtra("extra-baby-name", babyName);
            intent.putExtra("extra_age", baby.getString(baby.getColumnIndex("birthdate")));
            intent.putExtra("extra_sex", baby.getString(baby.getColumnIndex("sex")));
            intent.putExtra("extra_hobby", baby.getString(baby.getColumnIndex("hobby")));
            intent.putExtra("extra-photo-url",baby.getString(baby.getColumnIndex("photourl")));
            baby.close();

        } else {
            intent.putExtra("key-my-index", userIndex);
            intent.putExtra("extra_user_index", userIndex);
        }
        startActivityForResult(intent, 4107);
    }

    /**
     * Opens the attendance list for the current baby. Its code 4106 has no handling in
     * onActivityResult.
     */
    public void onBabysafe(View view) {
        Intent intent = new Intent(this, AttendanceListActivity.class);
        intent.putExtra("extra-baby-idx", babyIndex);
        intent.putExtra("extra-baby-name", babyName);
        intent.putExtra("extra_user_index", userIndex);
        startActivityForResult(intent, 4106);
    }

    @Override
    public void onBackPressed() {
        // An open floating menu is closed with animation instead of leaving the screen.
        if (null != actionMenu && actionMenu.isOpened()) {  //关闭主页面的action menu
            actionMenu.close(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The tag is the cake JSON stored by showBirthdayCake. A url field opens it in a web view,
     * otherwise the built-in cake screen is shown.
     */
    public void onCakeClicked(View view) {
        JSONObject json = (JSONObject) view.getTag();
        String url = json.optString("url");
        if(!TextUtils.isEmpty(url)){
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("extra-title", getString(R.string.habby_birthday));
            intent.putExtra("extra-web-url", url);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, BabyBirthdayCakeActivity.class);
            intent.putExtra("extra-baby-name", babyName);
            startActivity(intent);
        }
    }

    /**
     * Returns under 4108, which marks chat messages seen.
     */
    public void onChatHistory(View anchor) {
        Intent intent = new Intent(this, ChatHistoryActivity.class);
        intent.putExtra("extra_user_index", userIndex);
        intent.putExtra("extra-user-name", userName);
        startActivityForResult(intent, 4108);
    }

    /**
     * Both branches pass the class and school indices and their display names. Parents also pass
     * the baby index.
     */
    public void onContactTeacher(View view) {
        Intent intent = new Intent(this, ContactsActivity.class);
        String cls = null;
        String sch = null;
        if (TheAppLike.isParent(this)) {
            cls = TheAppLike.getClassName(this.classIndex);
            sch = TheAppLike.getSchoolName(schoolIndex);
            intent.putExtra("extra-baby-idx", babyIndex);
            intent.putExtra("extra-class-idx", classIndex);
            intent.putExtra("extra-school-idx", schoolIndex);
        } else {
            cls = TheAppLike.getClassName(this.classIndex);
            sch = TheAppLike.getSchoolName(schoolIndex);
            intent.putExtra("extra-class-idx", classIndex);
            intent.putExtra("extra-school-idx", schoolIndex);
        }
        intent.putExtra("extra_user_index", userIndex);
        intent.putExtra("extra-user-name", userName);
        intent.putExtra("extra-school-name", sch);
        intent.putExtra("extra-class-name", cls);
        startActivity(intent);
    }

    /**
     * Both editions open a web page with the phone number stored under com.Lo.EMAIL appended as a
     * query parameter, or an empty value when none is stored. Only the page path differs by
     * edition.
     */
    public void onCookbook(View view) {
        Intent intent = null;
        if (TheAppLike.isKfktEdition()) {
            intent = new Intent(this, WebViewActivity.class);
            String phoneNumber = PreferenceManager.getDefaultSharedPreferences(this).getString("com.Lo.EMAIL", "");
            intent.putExtra("extra-web-url", "https://wechat.kindergarten.example/homework/default?phoneNumber=" + phoneNumber);

        }
        else {
            intent = new Intent(this, WebViewActivity.class);
            String phoneNumber = PreferenceManager.getDefaultSharedPreferences(this).getString("com.Lo.EMAIL", "");
            intent.putExtra("extra-web-url", "https://wechat.kindergarten.example/cookbook?phoneNumber=" + phoneNumber);
        }


        startActivity(intent);
    }

    /**
     * Sets up the screen in a fixed order. The login check comes first, and if it fails the method
     * returns before any view exists, leaving handler, contentPager and actionReceiver null.
     * handler is created before refreshHomeGrid, which posts to it. contentPager is found before
     * refreshContentPager. The auto-scroll runnable is created after that, and callbacks read the
     * field only when they run.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ensureLoggedIn(false))
        {
            return;
        }
        setContentView(R.layout.activity_main);
        
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The SDK client is created and the app registered with it using the same app id.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // 将该app注册到微信
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        handler = new Handler();

        actionMenu = (FloatingActionMenu) findViewById(R.id.menu1);
        // The menu starts hidden, and refreshHomeGrid then hides it for parents or shows it after
        // a delay for staff.
        actionMenu.hideMenuButton(false);

        refreshHomeGrid();
        refreshHeader();

        contentPager = (ViewPager) findViewById(R.id.home_pager);
        refreshContentPager();

        autoScrollRunnable = new Runnable() {

            @Override
            public void run() {
                ViewPager pager = (ViewPager) MainActivity.this.findViewById(R.id.home_pager);
                int idx = pager.getCurrentItem();
                // Wraps from the last page to the first. For example, with 4 pages, index 3 goes
                // to 0, otherwise the index grows by one.
                if (idx == pager.getAdapter().getCount() - 1) {
                    idx = 0;
                } else {
                    idx++;
                }
                pager.setCurrentItem(idx);
                handler.postDelayed(this, 5000);
            }
        };

        actionReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                View v = null;
                // Message, notification, topic, snapshot and knowledge broadcasts refresh the
                // badge of the matching grid cell. A cell that is missing from the current grid
                // gives null, and updateBadge then refreshes every badge.
                if (intent.getAction().equals("action-received-message")) {
                    v = MainActivity.this.findViewById(R.id.home_grid_item_message);
                }
                else if (intent.getAction().equals("action-received-notification")) {
                    v = MainActivity.this.findViewById(R.id.home_grid_item_news);
                }
                else if (intent.getAction().equals("action-received-topics")) {
                    v = MainActivity.this.findViewById(R.id.home_grid_item_topic);
                }
                else if (intent.getAction().equals("action-snap-from-server")) {
                    v = MainActivity.this.findViewById(R.id.home_grid_item_preview);
                }
                else if (intent.getAction().equals("action-received-knowledge")) {
                    v = MainActivity.this.findViewById(R.id.home_grid_item_lecture_room);
                }
                else if("action-data-deleted".equals(intent.getAction())) {
                    // Deleted data can remove unread topics, so the topic badge is recomputed.
                    v = MainActivity.this.findViewById(R.id.home_grid_item_topic);
                }
                else if (intent.getAction().equals("action-received-prize-from-server")) {
                    // Prize and cake broadcasts matter only for the baby currently shown, and the
                    // index defaults to 0 when the extra is missing.
                    int baby = intent.getIntExtra("extra-baby-idx",0);
                    if(TheAppLike.getCurrentBabyIndex(MainActivity.this) == baby) {
                        MainActivity.this.showPrizeFlower((ImageView) findViewById(R.id.home_header_flower), baby, true);
                    }
                    return;
                }
                else if(intent.getAction().equals("action-received-birthday-cake")) {
                    // Like a prize, a cake for a baby other than the current one is ignored.
                    int baby = intent.getIntExtra("extra-baby-idx",0);
                    if(TheAppLike.getCurrentBabyIndex(MainActivity.this) == baby) {
                        MainActivity.this.showBirthdayCake(baby, true);
                    }
                    return;
                }
                else if(intent.getAction().equals("action-invalid-user")
                    || intent.getAction().equals("action-invalid-device")
                        || intent.getAction().equals("action-logined-by-other-device")
                        || intent.getAction().equals("action-session-timeout")
                        || intent.getAction().equals("action-banned")) {
                    // Account-state actions are delivered again to this activity with CLEAR_TOP
                    // and SINGLE_TOP. The existing instance then receives onNewIntent, which shows
                    // the blocking dialog.
                    Intent newIntent = new Intent(MainActivity.this, MainActivity.class);
                    newIntent.setAction(intent.getAction());
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(newIntent);
                    return;
                }
                else if(intent.getAction().equals("action-content-published")) {
                    // A newly published item rebuilds the whole pager rather than a single badge.
                    refreshContentPager();
                    return;
                }
                else {
                    return;
                }
                updateBadge(v);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action-received-message");
        filter.addAction("action-received-notification");
        filter.addAction("action-received-topics");
        filter.addAction("action-received-knowledge");
        filter.addAction("action-received-cookbook");
        filter.addAction("action-received-prize-from-server");
        filter.addAction("action-received-birthday-cake");
        filter.addAction("action-snap-from-server");
        filter.addAction("action-logined-by-other-device");
        filter.addAction("action-invalid-device");
        filter.addAction("action-invalid-user");
        filter.addAction("action-banned");
        filter.addAction("action-session-timeout");
        filter.addAction("action-content-published");
        filter.addAction("action-data-deleted");

        // Local broadcasts reach only receivers inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        // Initial badges are computed after the grid exists, so each known cell is found.
        updateBadge(null);
        findViewById(R.id.main_toolbar_debug_camera).setVisibility(View.GONE);
        checkForUpdate();

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation. Container id 0 adds it without a view container.
        if(null == savedInstanceState) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = Fragment.instantiate(this, MainFragment.class.getName());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(0, fragment, "MainFragment");
            transaction.commit();
        }
        // Header refreshes requested through the view model call refreshHeader, and the
        // subscription is tied to this activity's lifecycle.
        MainFragmentKt.bindToLifecycle(MainFragmentKt.obtainViewModel(getApplicationContext()).observeRefresh(MainActivity.this::refreshHeader), getLifecycle());
    }

    public void onDebugCamera(View anchor) {
        Intent intent = new Intent(this, DebugCamerasActivity.class);
        intent.putExtra("extra_user_index", userIndex);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Cursors, the receiver registration and the background holder are released before the
        // superclass call. Each null check covers an onCreate that returned early.
        if(null != topicCursor) {
            topicCursor.close();
            topicCursor = null;
        }
        if(null != publishCursor) {
            publishCursor.close();
            publishCursor = null;
        }
        if(null != actionReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        }
        if(null != backgroundHolder){
            backgroundHolder.release();
            backgroundHolder = null;
        }
        super.onDestroy();
    }

    /**
     * Shows a toast only; no screen is opened.
     */
    public void onEvaluation(View view) {
        Toast.makeText(this,"该功能暂不开放", Toast.LENGTH_SHORT).show();
    }



    public void onFlowerClicked(View view) {
        // The tag is the prize name set by showPrizeFlower, and a flower without one shows
        // nothing.
        String name = (String) view.getTag(R.id.click_tag);
        if(!TextUtils.isEmpty(name)) {
            Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One edition opens a timetable web page with the stored phone number. Otherwise the lecture
     * room returns under 4113, which marks knowledge seen.
     */
    public void onLectureRoom(View view) {
        if (TheAppLike.isKfktEdition()) {
            Intent intent= new Intent(this, WebViewActivity.class);
            String phoneNumber = PreferenceManager.getDefaultSharedPreferences(this).getString("com.Lo.EMAIL", "");
            intent.putExtra("extra-web-url", "https://wechat.kindergarten.example/timetable/default?phoneNumber=" + phoneNumber);
            startActivity(intent);
        } else {
            startActivityForResult(new Intent(this, LectureRoomActivity.class), 4113);
        }

    }


    /**
     * Builds a new popup on each call, anchored below the button. The ask-for-leave item appears
     * only when that feature is enabled. The transparent background together with
     * outside-touchable and focusable lets a tap outside or Back dismiss it.
     */
    public void onMoreOption(View anchor) {
        View popup = this.getLayoutInflater().inflate(R.layout.main_toolbar_options_tip, null);
        if(TheAppLike.isAskForLeaveEnabled()) {
            popup.findViewById(R.id.ask_for_leave).setVisibility(View.VISIBLE);
        }
        else {
            popup.findViewById(R.id.ask_for_leave).setVisibility(View.GONE);
        }

        optionsPopup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionsPopup.setAnimationStyle(R.style.popUpAnimation);
        optionsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setFocusable(true);

        optionsPopup.showAsDropDown(anchor, 0, 0);
    }

    /**
     * Shows a dialog that cannot be cancelled for account-state actions re-sent by the broadcast
     * receiver. Login elsewhere, a refused device and a deleted account finish the screen when
     * confirmed. A session timeout and a banned account go to ensureLoggedIn(false). Intents
     * without an action, or with any other action, are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(null == intent) {
            return;
        }

        if(TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        AlertDialog.Builder builder = null;
        DialogInterface.OnClickListener listener = null;

        if(intent.getAction().equals("action-logined-by-other-device")) {
            builder = new AlertDialog.Builder(this).setMessage(getString(R.string.account_login_in_other_device));
            listener = (dialog, which) -> {
                MainActivity.this.finish();
            };
        }
        else if(intent.getAction().equals("action-invalid-device")) {
            builder = new AlertDialog.Builder(this).setMessage(getString(R.string.account_not_allow_login_in_this_device));
            listener = (dialog, which) -> {
                MainActivity.this.finish();
            };
        }
        else if(intent.getAction().equals("action-invalid-user")) {
            builder = new AlertDialog.Builder(this).setMessage(getString(R.string.account_is_deleted));
            listener = (dialog, which) -> {
                MainActivity.this.finish();
            };
        }
        else if(intent.getAction().equals("action-session-timeout")) {
            builder = new AlertDialog.Builder(this).setMessage(getString(R.string.need_relogin));
            listener = (dialog, which) -> {
                ensureLoggedIn(false);
            };
        }
        else if(intent.getAction().equals("action-banned")) {
            builder = new AlertDialog.Builder(this).setMessage("您的账号已被禁用");
            listener = (dialog, which) -> {
                ensureLoggedIn(false);
            };
        }
        else {
            return;
        }
        builder.setPositiveButton(R.string.ok, listener)
                .setCancelable(false)
                .show();
    }


    /**
     * Both branches pass the same class and school indices. The result code 4110 marks
     * notifications seen.
     */
    public void onNews(View view) {
        final Intent intent = new Intent(this, NotificationsActivity.class);
        intent.putExtra("extra-web-url", "https://www.baidu.com");
        if(TheAppLike.isParent(this)) {
            intent.putExtra("extra-class-idx", classIndex);
            intent.putExtra("extra-school-idx", schoolIndex);
        } else {
            intent.putExtra("extra-class-idx", classIndex);
            intent.putExtra("extra-school-idx", schoolIndex);
        }
        intent.putExtra("extra_user_index", userIndex);
        startActivityForResult(intent, 4110);
    }

    @Override
    protected void onPause() {
        if(null != handler) {
            // Stopping the auto-scroll while paused keeps the handler from moving a pager that is
            // off screen. onResume posts it again.
            handler.removeCallbacks(autoScrollRunnable);
        }
        TheAppLike.activityMonitor.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // contentPager is null when onCreate returned early, and a single page does not scroll.
        if (contentPager != null && contentPager.getChildCount() > 1) {
            handler.postDelayed(autoScrollRunnable, 5000);
        }
        TheAppLike.activityMonitor.onResume(this);
    }

    /**
     * Waits for the menu to finish closing before starting the recipe screen, then removes the
     * listener so it fires only once. toggle closes the menu, which is open when its button is
     * tapped.
     */
    public void onSendCookbook(View anchor) {
        actionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    Intent intent = new Intent(MainActivity.this, SendCookbookActivity.class);
                    intent.putExtra("extra-school-idx", schoolIndex);
                    startActivity(intent);
                }

                actionMenu.setOnMenuToggleListener(null);
            }
        });
        actionMenu.toggle(true);
    }

    /**
     * Closes the menu and opens the babies list, where flowers are sent.
     */
    public void onSendFlower(View view) {
        actionMenu.toggle(true);
        onViewAllBabies(null);
    }


    public void onSendNotify(View view) {
        // Closes the menu and opens the notice screen with this user's class and school.
        actionMenu.toggle(true);
        Intent intent = new Intent(this, SendNotifyActivity.class);
        intent.putExtra("extra-class-idx", classIndex);
        intent.putExtra("extra-school-idx", schoolIndex);
        startActivity(intent);
    }

    public void onSendTopic(View view) {
        // Closes the menu and opens the topic composer with class, school and user.
        actionMenu.toggle(true);
        Intent intent = new Intent(this, SendTopicActivity.class);
        intent.putExtra("extra-class-idx", classIndex);
        intent.putExtra("extra-school-idx", schoolIndex);
        intent.putExtra("extra_user_index", userIndex);
        startActivity(intent);
    }

    /**
     * Offers two choices. The first picks one image, which returns under 4111 and leads to crop
     * and upload. The second posts an empty profile_background to the server. Only an HTTP 200
     * clears the local value and reloads, which then falls back to the default URL or the bundled
     * image, and a failure changes nothing.
     */
    public void onSetProfileBackground(View v) {
        new AlertDialog.Builder(this).setItems(new CharSequence[]{getString(R.string.change_background), getString(R.string.use_default_background)}, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    final Intent intent = new Intent(MainActivity.this, ImagePickerActivity.class);
                    intent.putExtra("select_multiple_imgs",false);
                    startActivityForResult(intent,4111);
                }
                else {
                    OkHttpClient client = TheAppLike.httpClient;
                    String URL = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("key-nodejs-url", null);

                    RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TheAppLike.encodeForm("profile_background", ""));

                    Request.Builder builder = new Request.Builder();

                    builder.url(URL + "/user/" + userIndex);
                    builder.post(body);

                    client.newCall(builder.build()).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            response.close();
                            if(response.code() == HttpURLConnection.HTTP_OK) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("profile_background", null).apply();
                                        loadProfileBackground();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                        }
                    });
                }
            }
        }).show().setCanceledOnTouchOutside(true);
    }

    public void onSettings(View anchor) {
        // When checkForUpdate left an object on this button, pressing the button records the
        // cached version as ignored, so later checks skip it. The object then gets its j() call
        // and the tag is cleared.
        d.b.a.b pop = (d.b.a.b) anchor.getTag(R.id.click_tag);
        if (null != pop) {
            String ver = PreferenceManager.getDefaultSharedPreferences(this).getString("cached_version", "");
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ignore_version_" + ver, true).apply();
            pop.j();
            anchor.setTag(R.id.click_tag, null);
        }

        final Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("extra_user_index", userIndex);
        // Settings returns under 4099, whose result codes select logout, refresh or account
        // deletion.
        startActivityForResult(intent, 4099);
    }


    /**
     * Passing 0 makes openTopic open the topic list rather than a single topic.
     */
    public void onTopic(View anchor) {
        openTopic(0);
    }

    /**
     * Reads the index, name, school and class straight from AppGlobals.userInfo rather than the
     * fields. A missing key or missing user info is reported, and no screen opens.
     */
    public void onViewAllBabies(View view) {
        try {
            JSONObject user = AppGlobals.userInfo;
            if(null == user) {
                throw (new JSONException("user info is null!!!"));
            }
            int userIndex = user.getInt("index");
            String userName = user.getString("name");
            int sclIdx = user.getInt("school_index");
            int cls = user.getInt("class_index");
            String clsName = user.getString("class_name");
            String sclName = user.getString("school_name");

            Intent intent = new Intent(this, BabiesActivity.class);
            intent.putExtra("extra-school-idx", sclIdx);
            intent.putExtra("extra-class-idx", cls );
            intent.putExtra("extra_user_index", userIndex);
            intent.putExtra("extra-user-name", userName);
            intent.putExtra("extra-school-name", sclName);
            intent.putExtra("extra-class-name", clsName);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            AppGlobals.reportException(e);
        }

    }

    /**
     * Opens the class list for this user's school.
     */
    public void onViewAllClass(View anchor) {
        Intent intent;

        intent = new Intent(this, GradeActivity.class);
        intent.putExtra("extra_user_index", userIndex);
        intent.putExtra("extra-school-idx", schoolIndex);
        intent.putExtra("extra-user-name", userName);
        startActivity(intent);
    }

    /**
     * Opens the attendance list for this user, with no baby index.
     */
    public void onViewAttendance(View view) {
        Intent intent;
        intent = new Intent(this, AttendanceListActivity.class);
        intent.putExtra("extra_user_index", userIndex);
        startActivityForResult(intent, 4106);
    }

    /**
     * Masters get the school camera list. Others get one of two camera screens depending on the
     * edition. RESULT_OK under 4104 refreshes the preview badge.
     */
    public void onWatchVideo(View anchor) {
        Intent intent = null;

        if(TheAppLike.isMaster(this)) {
            intent = new Intent(this, MasterCamerasActivity.class);
        }
        else {
            if(TheAppLike.isKfktEdition()) {
                intent = new Intent(this, CamerasActivity2.class);
            }
            else {
                intent = new Intent(this, CamerasActivity.class);
            }
        }

        intent.putExtra("extra-school-idx", schoolIndex);
        intent.putExtra("extra-class-idx", classIndex);
        intent.putExtra("extra_user_index", userIndex);
        startActivityForResult(intent, 4104);
    }
}

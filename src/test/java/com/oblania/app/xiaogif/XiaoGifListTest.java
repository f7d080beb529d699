/*
 * Exercises the GIF list, XiaoGifList, and its joke subclass XiaohuaList under Robolectric against
 * a local server. The tests cover paging by the footer, pull to refresh, category taps, refused
 * and failed pages, the ad, the row detail, the go-to-top button, likes and sharing to WeChat.
 * open logs in first, since the categories and ads come from a login, then builds the screen and
 * waits for its first page. rows() unwraps the adapter, so its positions count rows only, while
 * the list's own positions count the header as 0.
 */
package com.oblania.app.xiaogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.oblania.app.Harness;
import com.oblania.app.MainActivity;
import com.oblania.app.R;
import com.oblania.app.widget.XListView;
import com.oblania.app.xiaohua.AppView;
import com.oblania.app.xiaohua.XiaohuaList;
import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.OkHttpUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XiaoGifListTest {
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Logs in, as the app starts, then opens the tab and waits for its first page. */
    private XListView open(Class<? extends XiaoGifList> tab) throws Exception {
        server = Harness.startServer(1, "1.0.0");
        Harness.login();
        XiaoGifList screen = Robolectric.buildActivity(tab, new Intent(RuntimeEnvironment.getApplication(), tab)).setup().get();
        // settle lets the first page arrive and fill the adapter before the list is returned.
        Harness.settle();
        return screen.findViewById(R.id.listview);
    }

    private static ListAdapter rows(XListView list) {
        // XListView wraps the row adapter in a HeaderViewListAdapter to add its header and footer.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row at position, as the list shows it. */
    private static String title(XListView list, int position) {
        return ((TextView) rows(list).getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    /** The row below the list that loads more. */
    private static TextView footer(XListView list) {
        // The footer is the last position, and HeaderViewListAdapter hands back the same footer
        // view on each call, so tests can keep it and check it again after loads.
        return (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /**
     * The down and up events are 390 pixels apart with no move in between; XListView must take
     * this as a pull that refreshes.
     */
    private static void pullDown(XListView list) {
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void pagesLoadUntilAShortOneAndPullRefreshes() throws Exception {
        XListView list = open(XiaoGifList.class);
        // The first page holds 3 of the 5 GIF rows. The footer loads the other 2, fewer than a
        // page, so paging ends and the footer hides.
        assertEquals(3, rows(list).getCount());
        TextView footer = footer(list);
        footer.performClick();
        Harness.settle();
        assertEquals(5, rows(list).getCount());
        assertEquals("摔跤的猫", title(list, 0));
        assertEquals(View.GONE, footer.getVisibility());

        // Refresh starts again from the first page: 3 rows make a full page, so the footer shows
        // again.
        pullDown(list);
        Harness.settle();
        assertEquals(3, rows(list).getCount());
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void categoryTapLoadsThatCategory() throws Exception {
        XListView list = open(XiaoGifList.class);
        LinearLayout cates = ((View) list.getParent().getParent()).findViewById(R.id.cate_list_li);
        TextView second = cates.getChildAt(1).findViewById(R.id.cateTitle);
        assertEquals(96, second.getLayoutParams().width);
        // Only the second category's two rows remain, in the order the server lists them.
        second.performClick();
        Harness.settle();
        assertEquals(2, rows(list).getCount());
        assertEquals("打哈欠的狗", title(list, 0));
        assertEquals("追尾巴", title(list, 1));
        // The title is looked up again before its colour is read; the selected category is orange,
        // like a selected tab.
        second = cates.getChildAt(1).findViewById(R.id.cateTitle);
        assertEquals(Color.parseColor("#ff7f4c"), second.getCurrentTextColor());

        // that short category ended paging; a full one pages again
        cates.getChildAt(0).findViewById(R.id.cateTitle).performClick();
        Harness.settle();
        assertEquals(3, rows(list).getCount());
        assertEquals(View.VISIBLE, footer(list).getVisibility());
    }

    @Test
    public void refusedOrFailedPageEndsTheLoading() throws Exception {
        XListView list = open(XiaoGifList.class);
        // A server that answers every request with error E0001, put in the proxy's place.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            byte[] body = "{\"error\":{\"code\":\"E0001\",\"str\":\"busy\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        // evictAll drops pooled connections, so the next request connects to the new port instead
        // of reusing a connection to the old server.
        OkHttpUtils.getInstance().getOkHttpClient().connectionPool().evictAll();
        try {
            TextView footer = footer(list);
            footer.performClick();
            Harness.settle();
            // After a refused page, the footer must be back to its idle text rather than stuck
            // loading.
            assertEquals("查看更多", footer.getText().toString());
            pullDown(list);
            Harness.settle();
            // Position 0 of the wrapped list is the header, whose text must return to the pull
            // prompt.
            assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("下拉刷新"));

            // so does a page whose connection fails
            refusing.stop(0);
            footer.performClick();
            Harness.settle();
            assertEquals("查看更多", footer.getText().toString());
        } finally {
            // Stopping in finally runs even when an assertion above fails, so the port is freed.
            refusing.stop(0);
        }
    }

    @Test
    public void jokesTabListsJokesOfTheCategory() throws Exception {
        XListView list = open(XiaohuaList.class);
        assertEquals("冷笑话一则", title(list, 0));
        LinearLayout cates = ((View) list.getParent().getParent()).findViewById(R.id.cate_list_li);
        // The joke screen shows the joke categories, and its second category holds 2 rows.
        assertEquals("校园", ((TextView) cates.getChildAt(1).findViewById(R.id.cateTitle)).getText().toString());
        cates.getChildAt(1).findViewById(R.id.cateTitle).performClick();
        Harness.settle();
        assertEquals(2, rows(list).getCount());
        assertEquals("上课", title(list, 0));
        assertEquals("考试", title(list, 1));
    }

    @Test
    public void firstLaunchOfflineStillOpensTheTab() throws Exception {
        server = Harness.startServer(1, "1.0.0");
        Harness.goOffline();
        // Offline, MainActivity shows its network dialog; the negative button goes home without
        // logging in, and nextStarted takes that start.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.nextStarted();
        // nothing is cached before a login: no categories and no ads, but the tab opens
        XiaoGifList tab = Robolectric.buildActivity(XiaoGifList.class).setup().get();
        assertEquals(0, ((LinearLayout) tab.findViewById(R.id.cate_list_li)).getChildCount());
    }

    @Test
    public void adOpensItsPage() throws Exception {
        XListView list = open(XiaoGifList.class);
        TextView ad = ((View) list.getParent().getParent()).findViewById(R.id.ad_title2);
        // The second ad's name comes from the login reply; AppView loads the ad's own details once
        // it is started and settled.
        assertEquals("动图合集", ad.getText().toString());
        ad.performClick();
        Intent page = Harness.nextStarted();
        assertEquals(AppView.class.getName(), page.getComponent().getClassName());
        AppView app = Harness.<AppView>start(page).get();
        Harness.settle();
        assertEquals("动图合集", ((TextView) app.findViewById(R.id.title)).getText().toString());
        assertEquals("最新最全的搞笑动图", ((TextView) app.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void rowTapShowsTheRowAndTopGoesUp() throws Exception {
        XListView list = open(XiaoGifList.class);
        // Position 3 counts the header as 0, so it is the third row, whose whole map goes out as
        // the info extra.
        list.performItemClick(null, 3, 3);
        Intent detail = Harness.nextStarted();
        assertEquals("倒着走的人", ((Map<?, ?>) detail.getSerializableExtra("info")).get("title"));
        XiaoGifReply reply = Harness.<XiaoGifReply>start(detail).get();
        assertEquals("倒着走的人", ((TextView) reply.findViewById(R.id.title)).getText().toString());
        // The date must be 10 characters long, the length of yyyy-MM-dd.
        assertEquals(10, ((TextView) reply.findViewById(R.id.dtime)).getText().length());

        // Scrolling to position 3 must leave the first visible row past 1, so the top button has
        // something to undo.
        list.setSelection(3);
        Harness.settle();
        assertTrue(list.getFirstVisiblePosition() > 1);
        ((View) list.getParent()).findViewById(R.id.homepage_totop).performClick();
        Harness.settle();
        // off touch mode, as here, the list selects its first row below the header
        assertTrue(list.getFirstVisiblePosition() <= 1);
    }

    @Test
    public void zanCountsAndThanks() throws Exception {
        XListView list = open(XiaoGifList.class);
        ImageView zan = rows(list).getView(0, null, list).findViewById(R.id.icon_zan2);
        // The icon swaps at once, before any reply; the thanks toast waits for the server, and
        // after a refresh the count reads 1.
        zan.performClick();
        assertEquals(R.drawable.icon_list_zan2, shadowOf(zan.getDrawable()).getCreatedFromResId());
        assertTrue(Harness.idleUntil(() -> "感谢您的支持!".equals(ShadowToast.getTextOfLatestToast())));
        pullDown(list);
        Harness.settle();
        TextView count = rows(list).getView(0, null, list).findViewById(R.id.num_zan2);
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void shareSendsTheTextToWeChat() throws Exception {
        XListView list = open(XiaoGifList.class);
        Harness.installFakeWeChat();
        // Sharing row 1 sends its content as text; command type 2 is the SDK's send-message
        // command.
        rows(list).getView(1, null, list).findViewById(R.id.icon_share).performClick();
        Intent wechat = Harness.nextStarted();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertEquals(2, wechat.getIntExtra("_wxapi_command_type", 0));
        assertEquals("狗狗一个大哈欠", wechat.getStringExtra("_wxtextobject_text"));
    }
}

/*
 * Shows a paged list of GIF rows filtered by category, with category tabs built from cached JSON
 * and two ad links read from the cache. onRefresh and onLoadMore set offset and limit and then
 * call initDatas, which posts limit, offset and cate_name under listMethod. The reply is parsed
 * into dataListTmp, and a message to mainHandler (what 1 for a first page, 2 for a later page)
 * makes flushDataList either replace or extend dataList and hand it to the adapter. The static
 * hasNewData flag makes each reply flush once. Tapping a row opens XiaoGifReply with that row's
 * map, and tapping a tab restarts paging for that category.
 */
package com.oblania.app.xiaogif;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblania.app.ProgressHUD;
import com.oblania.app.R;
import com.oblania.app.bean.ParseResultBean;
import com.oblania.app.bean.UserBean;
import com.oblania.app.tools.ConnectionManager;
import com.oblania.app.widget.XListView;
import com.oblania.app.xiaohua.AppView;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * mcache, hud, mContext, offset, limit, dataList and dataListTmp are inherited from
 * ConnectionManager, and all of them are shared by the request, the reply callback and the flush
 * step.
 */
public class XiaoGifList extends ConnectionManager implements View.OnClickListener, XListView.IXListViewListener {

    // set when new data arrives; the handler only flushes once per response
    private static boolean hasNewData = true;
    /**
     * Category rows from the cache; the name value of each one labels a tab.
     */
    public ArrayList<HashMap<String, Object>> cate_list = new ArrayList<>();
    /**
     * Category name sent as cate_name; it stays empty until a tab is tapped.
     */
    public String cate_default = "";
    /**
     * Index of the highlighted tab; 0 highlights the first tab on a fresh screen.
     */
    public int select_i = 0;
    /**
     * Id maps handed to AppView when the first or second ad title is tapped.
     */
    HashMap<String, Object> dic1 = new HashMap<>();
    HashMap<String, Object> dic2 = new HashMap<>();
    private ImageView back, homepage_totop;
    private XListView mListView;
    private XiaoGifListAdapter mAdapter;
    private final mainHandler mHandler = new mainHandler(this);
    // the server method of the rows and the cache key of their categories; XiaohuaList sets its own
    protected String listMethod = "home_getxiaogif";
    protected String cateCacheKey = "cate_gif";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_xiaohua_list);
        initView();
        initClick();
    }

    private void initView() {
        // jsonToArray turns each cached category object into a map of its keys to string values.
        JSONArray cate_gif = mcache.getAsJSONArray(cateCacheKey);
        cate_list = jsonToArray(cate_gif);

        homepage_totop = findViewById(R.id.homepage_totop);
        mListView = findViewById(R.id.listview);
        mAdapter = new XiaoGifListAdapter(this);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setAutoLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setRefreshTime(getTime());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the list header
                HashMap<String, Object> bean = dataList.get(position - 1);
                Intent pop_detail = new Intent();
                pop_detail.setClass(XiaoGifList.this, XiaoGifReply.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", bean);
                pop_detail.putExtras(bundle);
                startActivity(pop_detail);
            }
        });
        // The adapter gets an empty list first, so it already holds a list before dataList is
        // checked.
        mAdapter.setData(new ArrayList<HashMap<String, Object>>());
        if (dataList != null) {
            mAdapter.setData(dataList);
        }
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        setCateView();
        setAdView();
        // The first page is loaded as soon as the views are set up.
        onRefresh();

    }

    private void setCateView() {
        // Each tab is 30% of the screen width. With a screen_w of 1080, 1080 × 0.6 / 2 = 324
        // pixels after truncation to int.
        int titleWidth = (int) (Integer.valueOf(UserBean.myInfoBean.getScreen_w()) * 0.6 / 2);
        Log.e("num", String.valueOf(titleWidth));
        LinearLayout mContainerLayout = findViewById(R.id.cate_list_li);
        // The strip is rebuilt on every tab tap, so the old views are removed first to avoid
        // duplicate tabs.
        mContainerLayout.removeAllViews();
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        for (int i = 0; i < cate_list.size(); i++) {
            View view = mLayoutInflater.inflate(R.layout.act_cate_list_item, null);
            TextView cateTitle = view.findViewById(R.id.cateTitle);
            View lineBottom = view.findViewById(R.id.lineBottom);
            // The tag carries the tab index, which is read back into select_i on click.
            cateTitle.setTag(i);
            cateTitle.setText("" + cate_list.get(i).get("name").toString());
            ViewGroup.LayoutParams para = cateTitle.getLayoutParams();
            para.width = titleWidth;
            cateTitle.setLayoutParams(para);
            // Only the selected tab gets the orange text and underline; the others get black text
            // and a white line.
            if (i == select_i) {
                lineBottom.setBackgroundColor(Color.parseColor("#ff7f4c"));
                cateTitle.setTextColor(Color.parseColor("#ff7f4c"));
            } else {
                lineBottom.setBackgroundColor(Color.parseColor("#ffffff"));
                cateTitle.setTextColor(Color.parseColor("#000000"));
            }

            cateTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tt = (TextView) v;
                    // The tab text becomes the category filter sent with the next request.
                    cate_default = tt.getText().toString();
                    select_i = Integer.parseInt(v.getTag().toString());
                    setCateView();

                    // Paging goes back to the first page of the new category, and with offset 0
                    // the reply replaces the list instead of being appended to it.
                    offset = 0;
                    mListView.setPullLoadEnable(true);
                    initDatas();
                }
            });


            mContainerLayout.addView(view);
        }
    }

    private void setAdView() {
        TextView ad1 = findViewById(R.id.ad_title1);
        TextView ad2 = findViewById(R.id.ad_title2);
        JSONObject ad_info1 = mcache.getAsJSONObject("ad_info1");
        JSONObject ad_info2 = mcache.getAsJSONObject("ad_info2");

        // A JSONException from either ad object skips the rest of this block, but the click
        // listeners below are still installed.
        try {
            ad1.setText(ad_info1.getString("name"));
            ad2.setText(ad_info2.getString("name"));

            dic1.put("id", ad_info1.getString("id"));
            dic2.put("id", ad_info2.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ad1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pop_detail = new Intent();
                pop_detail.setClass(XiaoGifList.this, AppView.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", dic1);
                pop_detail.putExtras(bundle);
                startActivity(pop_detail);
            }
        });

        ad2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pop_detail = new Intent();
                pop_detail.setClass(XiaoGifList.this, AppView.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", dic2);
                pop_detail.putExtras(bundle);
                startActivity(pop_detail);
            }
        });

    }

    private void initClick() {

        homepage_totop.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.homepage_totop:
                // Jumps back to the first row of the list.
                mListView.setSelection(0);
                break;

            default:
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onRefresh() {
        // The progress dialog is dismissed by the reply callback, by onError or by flushDataList,
        // whichever runs first.
        hud = ProgressHUD.show(this, "正在加载数据，请稍后", true, true, null);
        offset = 0;
        // Each page holds 3 rows, and onLoadMore steps offset by the same 3, so the pages cover
        // rows 0–2, 3–5 and so on.
        limit = 3;
        mListView.setPullLoadEnable(true);
        initDatas();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page; because offset is no longer 0, the reply is appended through
        // message 2.
        offset += 3;
        initDatas();
    }

    private void initDatas() {
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            // Example body for the second page of a category named cats:
            // {"limit":3,"offset":3,"cate_name":"cats"}.
            mJson2.key("limit").value(limit);
            mJson2.key("offset").value(offset);
            mJson2.key("cate_name").value(cate_default);
            mJson2.endObject();
            Log.e("mJson2.toString()", mJson2.toString());
            ClientPost(mJson2.toString(), listMethod, new StringCallback() {
                @Override
                public void onResponse(String response) {
                    // errorTest fills the shared ParseResultBean flags read on the next lines, so
                    // it must run before them.
                    errorTest(response, listMethod);
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    Log.e("response", response);
                    if (!ParseResultBean.getIsErrorExist()) {
                        try {
                            if (!ParseResultBean.getResultDate().equals(null)) {
                                try {
                                    // Clearing first means a failed parse leaves dataListTmp
                                    // empty, which flushDataList treats as having no more rows and
                                    // turns off load-more.
                                    dataListTmp.clear();
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject sub = new JSONObject(jsonObject.getString(listMethod));
                                    JSONArray datas = new JSONArray(sub.getString("list"));

                                    dataListTmp = jsonToArray(datas);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("getAll", e.toString());
                        }
                        // The flag is set right before the message so the handler flushes this
                        // reply; the handler then clears it, so a later message without a new
                        // reply changes nothing.
                        hasNewData = true;
                        // The offset at reply time picks the message: 0 means a refresh or a new
                        // category, and any other value means a further page.
                        if (offset == 0) {
                            mHandler.sendEmptyMessage(1);
                        } else {
                            mHandler.sendEmptyMessage(2);
                        }
                    } else {
                        // On a server error nothing is flushed, but both list indicators are
                        // stopped so the list is not left spinning.
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                    }
                }

                @Override
                public void onError(Call call, Exception e) {
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ignore) {

        }
    }

    /**
     * Every value is stored through getString, so numbers arrive as strings; for example
     * {"height":200} becomes "200", which the adapter parses back. A JSONException ends the loop
     * and keeps the rows converted so far.
     */
    private ArrayList<HashMap<String, Object>> jsonToArray(JSONArray datas) {
        ArrayList<HashMap<String, Object>> tmp = new ArrayList<>();
        try {
            for (int i = 0; i < datas.length(); i++) {
                JSONObject row = datas.getJSONObject(i);
                HashMap<String, Object> dic = new HashMap<String, Object>();
                Iterator<String> it = row.keys();

                while (it.hasNext()) {

                    String key = it.next();
                    dic.put(key, row.getString(key));

                }
                tmp.add(dic);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmp;
    }


    /**
     * Runs on the main thread through mainHandler. Message 1 replaces dataList with dataListTmp
     * and message 2 appends to it. A page shorter than limit, or an empty page, turns off
     * load-more: with limit 3, a reply of 2 rows is shown and no further page is requested.
     */
    public void flushDataList(Message msg, boolean hasNewData) {
        if (msg.what == 1 && hasNewData) {
            // clear and addAll keep the same dataList object, which both the adapter and the item
            // click listener hold.
            dataList.clear();
            dataList.addAll(dataListTmp);

            if (dataList.size() != 0) {
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();

                if (dataListTmp.size() < limit) {
                    mListView.setPullLoadEnable(false);
                }
            } else {
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
                mListView.setPullLoadEnable(false);
            }

            // dataListTmp is emptied so the next reply starts from nothing.
            dataListTmp.clear();
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }

            mListView.stopRefresh();
        } else if (msg.what == 2 && hasNewData) {
            if (dataListTmp.size() != 0) {
                if (dataListTmp.size() < limit) {
                    mListView.setPullLoadEnable(false);
                }
                dataList.addAll(dataListTmp);
                dataListTmp.clear();
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
                mListView.setPullLoadEnable(false);
            }
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }

            mListView.stopLoadMore();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; it passes the static
     * hasNewData flag to flushDataList and then clears it, whether or not the flush changed
     * anything.
     */
    private static class mainHandler extends Handler {

        private final WeakReference<XiaoGifList> mActivity;

        public mainHandler(XiaoGifList activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            XiaoGifList theActivity = mActivity.get();
            if (theActivity != null) {
                theActivity.flushDataList(msg, hasNewData);
                hasNewData = false;
            }
        }
    }
}

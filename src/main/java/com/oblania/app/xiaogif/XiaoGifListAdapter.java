/*
 * Binds each row map to a GIF list item and handles the two vote buttons and the share button.
 * setData stores the caller's list itself, so getView, the click listeners and the activity all
 * work on one list. getView sizes the image from the row's width and height, loads a placeholder
 * and the GIF with Glide, and tags the buttons with the row position. The listeners read that tag
 * to find their row. A vote posts the device and user identity with the row id to the server, and
 * share sends the row's content to WeChat as text.
 */
package com.oblania.app.xiaogif;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.oblania.app.R;
import com.oblania.app.bean.UserBean;
import com.oblania.app.tools.DensityUtil;
import com.oblania.app.tools.Tools;
import com.oblania.app.util.ViewHolder;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class XiaoGifListAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, Object>> list;
    private IWXAPI api;

    public XiaoGifListAdapter(Context context) {
        this.context = context;
        // One IWXAPI is created per adapter and reused by every share tap.
        api= WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
    }

    public void setData(ArrayList<HashMap<String, Object>> list) {
        // Only the reference is kept, so the caller must call notifyDataSetChanged after changing
        // the list.
        this.list = list;
    }

    @Override
    public int getCount() {
        // Requires setData to have been called before the list view asks for a count.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> bean = list.get(position);
        ViewHolder vh = ViewHolder.getVH(convertView, context, R.layout.act_xiaogif_list_item);
        TextView title = vh.getView(R.id.title, TextView.class);
        TextView dtime = vh.getView(R.id.dtime, TextView.class);
        ImageView icon_image = vh.getView(R.id.icon_image, ImageView.class);
        ImageView icon_load = vh.getView(R.id.icon_load, ImageView.class);

        ImageView icon_zan1 = vh.getView(R.id.icon_zan1, ImageView.class);
        ImageView icon_zan2 = vh.getView(R.id.icon_zan2, ImageView.class);
        ImageView icon_share = vh.getView(R.id.icon_share, ImageView.class);

        TextView num_zan1 = vh.getView(R.id.num_zan1, TextView.class);
        TextView num_zan2 = vh.getView(R.id.num_zan2, TextView.class);

        // the tag carries the row index for the click listeners
        icon_zan1.setTag(position);
        icon_zan2.setTag(position);
        icon_share.setTag(position);

        // A recycled view may still show a colored vote icon from an earlier row, so both icons
        // are reset to gray.
        icon_zan1.setImageResource(R.drawable.icon_list_zan1_gray);
        icon_zan2.setImageResource(R.drawable.icon_list_zan1_gray);


        title.setText("" + bean.get("title"));

        ViewGroup.LayoutParams para = icon_image.getLayoutParams();

        // Width and height arrive as strings and are treated as dp; for example, a width of 150
        // becomes 150 dp converted to pixels by DensityUtil.
        int height = Integer.parseInt(bean.get("height").toString());
        int width = Integer.parseInt(bean.get("width").toString());
        para.width = DensityUtil.dip2px(context, width);
        para.height = DensityUtil.dip2px(context, height);
        icon_image.setLayoutParams(para);

        // The loading animation goes into icon_load, separate from the real image.
        Glide.with(context).load(R.drawable.gif_load).into(icon_load);
        Glide.with(context).load(bean.get("image").toString()).into(icon_image);


        num_zan1.setText("" + bean.get("zan1"));
        num_zan2.setText("" + bean.get("zan2"));
        // Keeps only the first 10 characters of create_time.
        dtime.setText(""+ bean.get("create_time").toString().substring(0, 10));

        vh.convertView.setTag(position);
        icon_zan1.setOnClickListener(onClickListener);

        icon_zan2.setOnClickListener(onClickListener);

        icon_share.setOnClickListener(onClickListenerShare);

        return vh.convertView;

    }

    /**
     * Shared by both vote icons. The view id picks zan1 or zan2, and the icon turns colored at
     * once, before the server replies. The row id comes from the tag set in getView.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final String zan;
            if (v.getId() == R.id.icon_zan2) {
                ImageView imgSrc = (ImageView) v;
                imgSrc.setImageResource(R.drawable.icon_list_zan2);
                zan = "zan2";
            } else {
                ImageView imgSrc = (ImageView) v;
                imgSrc.setImageResource(R.drawable.icon_list_zan1);
                zan = "zan1";
            }
            String id = list.get(Integer.parseInt(v.getTag().toString())).get("id").toString();

            // Two JSON objects are sent as separate form fields: u carries the device and user
            // identity, and home_zan carries the row id and the vote type.
            JSONStringer postdata1 = new JSONStringer();
            JSONStringer postdata2 = new JSONStringer();
            try {
                postdata1.object();
                postdata1.key("uuid").value(UserBean.myInfoBean.getUuId());
                postdata1.key("os").value("android");
                postdata1.key("uid").value(UserBean.myInfoBean.getUserId());
                postdata1.key("os_model").value(Build.MODEL);

                // sso_id is sent only when it is positive.
                if (UserBean.myInfoBean.getSso_id() > 0) {
                    postdata1.key("sso_id").value(UserBean.myInfoBean.getSso_id());
                }

                postdata1.endObject();

                postdata2.object();
                postdata2.key("id").value(id);
                postdata2.key("zan").value(zan);
                postdata2.endObject();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttpUtils
                    .post()
                    .url("http://api.example/index.php?s=/Service/Index/index")
                    .addParams("u", postdata1.toString())
                    .addParams("home_zan", postdata2.toString())
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            // The thank-you toast appears for any reply body, without reading it.
                            Toast.makeText(context, "感谢您的支持!", Toast.LENGTH_SHORT).show();
                        }
                    });
            Log.i("---", v.getTag().toString());
            }
    };


    /**
     * Sends the row's content to WeChat as a plain-text message, and the same text fills the
     * description.
     */
    View.OnClickListener onClickListenerShare = new View.OnClickListener() {
        public void onClick(View v) {

            String share_str = list.get(Integer.parseInt(v.getTag().toString())).get("content").toString();

            WXTextObject textObj = new WXTextObject();
            textObj.text = share_str;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = share_str;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Tools.buildTransaction("text");
            req.message = msg;
            // WXSceneSession targets a single chat rather than Moments.
            req.scene = SendMessageToWX.Req.WXSceneSession;

            // The result returns through the WeChat entry activity, whose onResp does nothing
            // further for share results before finishing.
            api.sendReq(req);
        }
    };

}

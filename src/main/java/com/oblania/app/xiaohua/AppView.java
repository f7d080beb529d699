/*
 * Posts the id from the info row to home_getappinfo. When the reply comes, errorTest stores it in
 * ParseResultBean, and if there is no error the name and content fill the title and body views. An
 * error reply or a missing field leaves the views as the layout has them.
 */
package com.oblania.app.xiaohua;

import android.os.Bundle;
import android.widget.TextView;

import com.oblania.app.R;
import com.oblania.app.bean.ParseResultBean;
import com.oblania.app.tools.ConnectionManager;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** The page of an app or ad: the entry whose id comes in "info", fetched from the server. */
public class AppView extends ConnectionManager {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_view);
        HashMap<?, ?> info = (HashMap<?, ?>) getIntent().getSerializableExtra("info");
        try {
            // The request body holds only the id: an id of 5 gives {"id":5}.
            String request = new JSONStringer().object().key("id").value(info.get("id")).endObject().toString();
            ClientPost(request, "home_getappinfo", new StringCallback() {
                @Override
                public void onResponse(String response) {
                    // The same method name as the post, so errorTest takes the reply's
                    // home_getappinfo value.
                    errorTest(response, "home_getappinfo");
                    if (ParseResultBean.getIsErrorExist()) {
                        return;
                    }
                    try {
                        // The result is the app object as text, read again as JSON.
                        JSONObject app = new JSONObject(ParseResultBean.getResultDate());
                        ((TextView) findViewById(R.id.title)).setText(app.getString("name"));
                        ((TextView) findViewById(R.id.content)).setText(app.getString("content"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

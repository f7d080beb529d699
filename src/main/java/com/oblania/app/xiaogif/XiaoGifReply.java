/*
 * Builds a one-row list from the row passed in the info extra and uses the GIF list adapter's view
 * for position 0 as the whole screen, so the row looks as it does in the list.
 */
package com.oblania.app.xiaogif;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/** One GIF row on its own screen: the row that comes in "info", shown as the list shows it. */
public class XiaoGifReply extends Activity {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // The cast only checks that the extra is a HashMap; its keys and values are used as the
        // adapter finds them.
        rows.add((HashMap<String, Object>) getIntent().getSerializableExtra("info"));
        XiaoGifListAdapter adapter = new XiaoGifListAdapter(this);
        adapter.setData(rows);
        setContentView(adapter.getView(0, null, null));
    }
}

/*
 * Reuses the GIF list screen, changing only the server method it lists from and the cache key of
 * its categories; both are set in the constructor, before onCreate runs.
 */
package com.oblania.app.xiaohua;

import com.oblania.app.xiaogif.XiaoGifList;

/** The jokes tab: the GIF tab's screen over the server's jokes and their categories. */
public class XiaohuaList extends XiaoGifList {

    public XiaohuaList() {
        listMethod = "home_getxiaohua";
        cateCacheKey = "cate_xiaohua";
    }
}

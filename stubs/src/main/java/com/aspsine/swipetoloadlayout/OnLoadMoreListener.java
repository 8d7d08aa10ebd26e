// Stand-in for the com.aspsine.swipetoloadlayout library (not served by the registry), written for this app.
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}

/*
 * Turns list scroll events into paging callbacks. When scrolling comes to rest, it calls onBottom
 * if the last item is visible and onTop if the first item is visible. Every raw scroll event is
 * passed unchanged to the callback's onScroll.
 */
package cn.dorvodex.util;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * 自动加载分页数据 的监听
 * 
 */
public class AutoLoadListener implements OnScrollListener{

	private AutoLoadCallBack mCallback;

	public AutoLoadListener(AutoLoadCallBack callback){
		this.mCallback = callback;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			//加载更多
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				mCallback.onBottom(">>>>>拖至底部");
			}
			
			if (view.getFirstVisiblePosition() == 0){
				mCallback.onTop(">>>>>拖至顶部");
			}
		}
};

	
	public interface AutoLoadCallBack{
		public void onBottom(String msg);
		
		public void onTop(String msg);
		
		public void onScroll(AbsListView view,int firstVisibleItem,
				int visibleItemCount, int totalItemCount);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mCallback.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}

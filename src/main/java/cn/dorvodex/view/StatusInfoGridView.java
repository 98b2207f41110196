/*
 * A GridView that, while hasScrollBar is true, measures itself tall enough to show every item, so
 * it can sit inside a ScrollView without scrolling on its own. Setting the flag to false restores
 * normal measurement.
 */
package cn.dorvodex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 解决ScrollView和GridView滚动冲突
 */
public class StatusInfoGridView extends GridView{

    public boolean hasScrollBar = true;

    public StatusInfoGridView(Context context) {
        this(context, null);
    }

    public StatusInfoGridView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public StatusInfoGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (hasScrollBar) {
            // 高度取AT_MOST最大值，使全部内容展开显示
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

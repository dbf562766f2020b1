/*
 * Lets a GridView sit inside a scrolling parent by measuring it to the full height of all its
 * rows, so the outer view does the scrolling.
 */
package cn.gartezo.app.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewInScrollView extends GridView {
    public GridViewInScrollView(Context context) {
           super(context);
    }

    public GridViewInScrollView(Context context, AttributeSet attrs) {
           super(context, attrs);
    }

    public GridViewInScrollView(Context context, AttributeSet attrs, 
                           int defStyle) {
           super(context, attrs, defStyle);
    }

    //通过重新onMeasure方法
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Integer.MAX_VALUE >> 2 fits in a measure spec, whose top two bits hold the mode. An AT_MOST
    // bound that large lets GridView measure every row.
    int expandSpec = MeasureSpec.makeMeasureSpec(  
                     Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);  
           super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

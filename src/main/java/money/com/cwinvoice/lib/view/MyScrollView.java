/*
 * A ScrollView whose height is capped at 70% of the screen height, so taller content scrolls
 * inside it.
 */
package money.com.cwinvoice.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.prefs.DensityUtil;

public class MyScrollView  extends ScrollView{

	private Context context = null;
	
    public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
    }
    private void setContext(Context context) {
    	this.context = context;
    }

    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        //重新計算控制元件的高度上限  
        try {
	        // For a 1920 px screen this gives 1344 px; AT_MOST lets shorter content measure
	        // smaller.
	        int MySelfViewHeight = DensityUtil.getScreenHeight()*7/10;  
	        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MySelfViewHeight, MeasureSpec.AT_MOST);
        } catch (Exception e) {
        	// On failure the original height spec passes through unchanged.
        	e.printStackTrace();
        }
        //把高度上限傳給系統  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
    }  
}

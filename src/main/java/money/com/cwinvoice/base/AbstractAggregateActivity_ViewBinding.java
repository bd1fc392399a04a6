package money.com.cwinvoice.base;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import c.b.c_2;

import money.com.cwinvoice.R;

public class AbstractAggregateActivity_ViewBinding implements Unbinder
{
    public AbstractAggregateActivity target;

    public AbstractAggregateActivity_ViewBinding(AbstractAggregateActivity target, View source)
    {
        this.target = target;

        target.toolbar = c_2.c(source, R.id.toolbar, "field 'toolbar'", RelativeLayout.class);
        target.rl_main = c_2.c(source, R.id.rl_main, "field 'rl_main'", RelativeLayout.class);
        target.rl_back = c_2.c(source, R.id.rl_back, "field 'rl_back'", RelativeLayout.class);
        target.tv_title = c_2.c(source, R.id.tv_title, "field 'tv_title'", TextView.class);
        target.tv_subtitle = c_2.c(source, R.id.tv_subtitle, "field 'tv_subtitle'", TextView.class);
        target.ll_steps = c_2.c(source, R.id.ll_steps, "field 'll_steps'", LinearLayout.class);
        target.iv_refresh = c_2.c(source, R.id.iv_refresh, "field 'iv_refresh'", ImageView.class);
        target.btn_ok = c_2.c(source, R.id.btn_ok, "field 'btn_ok'", Button.class);
    }
}

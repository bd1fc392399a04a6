/*
 * Attaches the activity's view fields to views found under a root view, and later detaches them.
 * The constructor looks up eight views by id, and each must exist with the given type or
 * Utils.findRequiredViewAsType throws. unbind nulls the same fields and clears target, so a second
 * unbind throws IllegalStateException.
 */
package money.com.cwinvoice.base;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import money.com.cwinvoice.R;

public class AbstractAggregateActivity_ViewBinding implements Unbinder
{
    public AbstractAggregateActivity target;

    public AbstractAggregateActivity_ViewBinding(AbstractAggregateActivity target, View source)
    {
        this.target = target;

        // The quoted field name appears only in the error message raised when this view is missing
        // or has the wrong type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", RelativeLayout.class);
        target.rl_main = Utils.findRequiredViewAsType(source, R.id.rl_main, "field 'rl_main'", RelativeLayout.class);
        target.rl_back = Utils.findRequiredViewAsType(source, R.id.rl_back, "field 'rl_back'", RelativeLayout.class);
        target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
        target.tv_subtitle = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'tv_subtitle'", TextView.class);
        target.ll_steps = Utils.findRequiredViewAsType(source, R.id.ll_steps, "field 'll_steps'", LinearLayout.class);
        target.iv_refresh = Utils.findRequiredViewAsType(source, R.id.iv_refresh, "field 'iv_refresh'", ImageView.class);
        target.btn_ok = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'btn_ok'", Button.class);
    }

    @Override
    public void unbind()
    {
        AbstractAggregateActivity target = this.target;
        // A null target means unbind has already run on this instance.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.rl_main = null;
        target.rl_back = null;
        target.tv_title = null;
        target.tv_subtitle = null;
        target.ll_steps = null;
        target.iv_refresh = null;
        target.btn_ok = null;
    }
}

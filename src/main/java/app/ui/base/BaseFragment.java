package app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * @apiNote 通用的基底Fragment
 */
public abstract class BaseFragment extends Fragment {

  /**
   * 宿主Activity
   */
  public Activity hostActivity;
  /**
   * @apiNote 是否已經可見
   */
  public boolean visible;

  //region Fragment生命週期
  @Override
  public void q0(Context context) {
    super.q0(context);
    this.hostActivity = (Activity) context;
  }

  @Override
  public void t0(Bundle savedInstanceState) {
    super.t0(savedInstanceState);
  }

  @Override
  public void T0(Bundle savedInstanceState) {
    super.T0(savedInstanceState);
  }

  @Override
  public void P0(Bundle savedInstanceState) {
    super.P0(savedInstanceState);
  }

  @Override

  public void onLowMemory() {
    super.onLowMemory();
  }
  //endregion


  @Override
  public void p0(Activity activity) {
    super.p0(activity);

    // API 23 起已在 q0(Context) 取得
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      this.hostActivity = activity;
    }

  }


  public void markVisible() {
    visible = true;
  }

  public void markHidden() {
    visible = false;
  }

  public abstract void initViews();
}

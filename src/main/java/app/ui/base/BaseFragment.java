/*
 * Abstract base fragment that keeps the hosting activity once attached and a public visible flag
 * that subclasses flip through markVisible and markHidden. Every subclass must supply initViews.
 */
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
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast throws ClassCastException if the fragment is ever attached to a context that is not
    // an Activity.
    this.hostActivity = (Activity) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override

  public void onLowMemory() {
    super.onLowMemory();
  }
  //endregion


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // API 23 起已在 onAttach(Context) 取得
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      this.hostActivity = activity;
    }

  }


  /**
   * Only sets the public flag and has no other effect; markHidden clears it again.
   */
  public void markVisible() {
    visible = true;
  }

  public void markHidden() {
    visible = false;
  }

  public abstract void initViews();
}

/*
 * Shows a non-cancelable dialog of category tiles. Each tile shows its own tick and sets
 * selectedCategory to a fixed code, and the yes button passes the original code and the chosen
 * code to the caller. layoutType picks the layout: 1 uses dialog_category_select with an extra
 * shop tile and a close button, and any other value uses dialog_category_select2 with food
 * preselected. showDialog must call findViews before setupListeners, because the listeners and
 * resetChecks use the views that findViews assigns, and the shop views are looked up only for
 * layout 1.
 */
package app.feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import money.com.cwinvoice.R;

public class CategoryDialog {

    //layout type 0: 只有六個分類
    //layout type 1: 加選超商
    public int layoutType;

    public Dialog dialog;

    public TextView yesButton;

    /**
     * Set only by the constructor and passed back unchanged as originalCategory.
     */
    public int category;
    /**
     * Code of the ticked tile: food 1, cloth 2, house 3, car 4, book 5, other 6, shop 7. In layout
     * 1 nothing is preselected, so a new instance reports 0 if yes is pressed before any tap.
     */
    public int selectedCategory;

    public ImageView foodCheck;
    public ImageView carCheck;
    public ImageView houseCheck;
    public ImageView clothCheck;
    public ImageView bookCheck;
    public ImageView otherCheck;

    /**
     * shopCheck, shopLayout and closeButton are assigned only when layoutType is 1 and stay null
     * otherwise.
     */
    public ImageView shopCheck;

    public RelativeLayout foodLayout;
    public RelativeLayout carLayout;
    public RelativeLayout houseLayout;
    public RelativeLayout clothLayout;
    public RelativeLayout bookLayout;
    public RelativeLayout otherLayout;

    public RelativeLayout shopLayout;

    public ImageView closeButton;

    public CategoryDialog(int category, int layoutType) {
        this.category = category;
        this.layoutType = layoutType;
    }

    /**
     * Each tile handler first clears all ticks through resetChecks, so at most one tick is
     * visible, then shows its own tick and stores its code. Tapping food and then book leaves only
     * the book tick and selectedCategory 5.
     */
    public final void setupListeners(final OnCategorySelectListener listener) {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCategorySelected(category, selectedCategory);
                dialog.dismiss();
            }
        });

        foodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChecks();
                foodCheck.setVisibility(View.VISIBLE);
                selectedCategory = 1;
            }
        });

        bookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChecks();
                bookCheck.setVisibility(View.VISIBLE);
                selectedCategory = 5;
            }
        });

        clothLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChecks();
                clothCheck.setVisibility(View.VISIBLE);
                selectedCategory = 2;
            }
        });

        houseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChecks();
                houseCheck.setVisibility(View.VISIBLE);
                selectedCategory = 3;
            }
        });

        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChecks();
                otherCheck.setVisibility(View.VISIBLE);
                selectedCategory = 6;
            }
        });

        carLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChecks();
                carCheck.setVisibility(View.VISIBLE);
                selectedCategory = 4;
            }
        });

        // Views that exist only in layout 1 get handlers only there, because in other layouts
        // their fields are null. The close button dismisses without calling the listener.
        if(layoutType==1) {
            shopLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetChecks();
                    shopCheck.setVisibility(View.VISIBLE);
                    selectedCategory = 7;
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCategorySelected(category, selectedCategory);
                    dialog.dismiss();
                }
            });
        }
    }

    public final void findViews() {
        yesButton = (TextView) dialog.findViewById(R.id.tv_yes);

        foodCheck = (ImageView) dialog.findViewById(R.id.iv_select_food);
        bookCheck = (ImageView) dialog.findViewById(R.id.iv_select_book);
        clothCheck = (ImageView) dialog.findViewById(R.id.iv_select_cloth);
        houseCheck = (ImageView) dialog.findViewById(R.id.iv_select_house);
        carCheck = (ImageView) dialog.findViewById(R.id.iv_select_car);
        otherCheck = (ImageView) dialog.findViewById(R.id.iv_select_other);

        foodLayout = (RelativeLayout) dialog.findViewById(R.id.rl_food);
        bookLayout = (RelativeLayout) dialog.findViewById(R.id.rl_book);
        clothLayout = (RelativeLayout) dialog.findViewById(R.id.rl_cloth);
        houseLayout = (RelativeLayout) dialog.findViewById(R.id.rl_house);
        otherLayout = (RelativeLayout) dialog.findViewById(R.id.rl_other);
        carLayout = (RelativeLayout) dialog.findViewById(R.id.rl_car);

        // Layout 1 starts with no tick. Other layouts tick food and set code 1, so yes there
        // reports one of the codes 1 to 6.
        if(layoutType==1) {
            closeButton = (ImageView) dialog.findViewById(R.id.iv_close);

            shopCheck = (ImageView) dialog.findViewById(R.id.iv_select_shop);

            shopLayout = (RelativeLayout) dialog.findViewById(R.id.rl_shop);
        } else {
            foodCheck.setVisibility(View.VISIBLE);
            selectedCategory = 1;
        }

    }

    /**
     * Hides every tick; shopCheck is skipped outside layout 1 because it is null there.
     */
    public final void resetChecks() {
        foodCheck.setVisibility(View.INVISIBLE);
        bookCheck.setVisibility(View.INVISIBLE);
        clothCheck.setVisibility(View.INVISIBLE);
        houseCheck.setVisibility(View.INVISIBLE);
        otherCheck.setVisibility(View.INVISIBLE);
        carCheck.setVisibility(View.INVISIBLE);

        if(layoutType == 1) {
            shopCheck.setVisibility(View.INVISIBLE);
        }
    }

    public void showDialog(Context context, final OnCategorySelectListener listener) {
        if(context==null) return;

        dialog = new Dialog(context);
        dialog.setContentView(layoutType==1 ? R.layout.dialog_category_select : R.layout.dialog_category_select2);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationDialogFloatUp;
        // Neither the back key nor a touch outside closes it. In layouts other than 1, the yes
        // button is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().dimAmount = 0.6f;

        findViews();
        setupListeners(listener);

        // Shown only when the context is an Activity that is not finishing; otherwise the dialog
        // is built but not shown.
        if(context instanceof Activity) {
            if(!((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Called before the dialog is dismissed, with the constructor's category and the ticked code.
     */
    public interface OnCategorySelectListener {

        void onCategorySelected(int originalCategory, int category);

    }

}

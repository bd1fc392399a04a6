/*
 * Shows stored member cards in a two-column grid with two tabs, lets the user star or unstar
 * cards, and reacts to card taps. onCreateView binds views, wires the add button and builds the
 * lists and adapters. Every onResume then updates tab visibility and reloads the cards from
 * preferences. allCards holds every parsed card, while normalCards and lovedCards split those same
 * MemberCard objects between two adapters that keep these lists by reference. A star tap edits the
 * shared objects and writes allCards back; a card tap opens a dialog that leads to the detail
 * screen or to a reminder to bind a carrier.
 */
package analysis.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.feature.UserSession;
import app.feature.DialogUtils;
import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.ui.base.BaseFragment;

import java.util.ArrayList;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.AddMemberCardActivity;
import money.com.cwinvoice.activity.EBarcodeRegisterAndBindActivity;
import money.com.cwinvoice.activity.MemberCardDetailActivity;
import money.com.cwinvoice.model.MemberCard;
import money.com.cwinvoice.view.AllDisplayGridView;

/**
 * Shows the member cards stored as a JSON array in the preference "key_member_cards". 全部 lists
 * the cards whose isLove is false, 最愛 the loved ones.
 */
public class MemberCardFragment extends BaseFragment {
    public TextView loveTabView;
    public TextView allTabView;
    public ImageView addButton;
    public AllDisplayGridView cardGrid;
    public ArrayList<MemberCard> normalCards, allCards, lovedCards;
    public CardGridAdapter cardAdapter, loveAdapter;
    public TextView descView;
    public ImageView arrowView;
    public ImageView bgView;
    /**
     * Assigned only by the one-argument constructor.
     */
    public ElectronicCarrierFragment listener;

    /**
     * The framework recreates fragments through the no-argument constructor, so it has to stay.
     */
    public MemberCardFragment() {}

    @SuppressLint("ValidFragment")
    public MemberCardFragment(ElectronicCarrierFragment listener) {
        this.listener = listener;
    }

    @Override
    public void initViews() {}

    @Override
    public void onResume() {
        super.onResume();
        updateTabVisibility();
        // Reloading on each resume picks up changes saved to preferences while this fragment was
        // paused.
        loadCards();
    }

    public final void loadCards() {
        // A blank or default value leaves allCards empty. Otherwise Gson parses the whole JSON
        // array into MemberCard objects, replacing the previous contents.
        String cardData = AppHelper.getStringPref(hostActivity, "key_member_cards", "");
        Gson gson = new Gson();
        allCards.clear();
        if (!AppHelper.isBlankOrDefault(cardData)) {
            allCards.addAll((ArrayList) gson.fromJson(cardData, new TypeToken<ArrayList<MemberCard>>() {}.getType()));
        }
        cardAdapter.notifyDataSetChanged();

        // 依照最愛/全部
        lovedCards.clear();
        // Collected aside and then copied into normalCards, so the adapter keeps its original list
        // instance.
        ArrayList<MemberCard> otherCards = new ArrayList<>();
        // Splits by isLove without copying objects: cards [A loved, B, C] give lovedCards [A] and
        // normalCards [B, C], all sharing instances with allCards.
        for (MemberCard card : allCards) {
            if (card.isLove) {
                lovedCards.add(card);

            } else {
                otherCards.add(card);
            }
        }
        normalCards.clear();
        normalCards.addAll(otherCards);
        cardAdapter.notifyDataSetChanged();
        loveAdapter.notifyDataSetChanged();
    }

    /**
     * loveMode picks the star icon and the tap effect. With false, a tap marks the card loved and
     * drops it from normalCards. With true, a tap unmarks the card and moves it back there.
     */
    public class CardGridAdapter extends BaseAdapter {
        public Context context;
        /**
         * The fragment's own list, not a copy, so edits here change normalCards or lovedCards
         * directly.
         */
        public ArrayList<MemberCard> cards;
        public boolean loveMode;

        public CardGridAdapter(Context context, ArrayList<MemberCard> cards, boolean loveMode) {
            this.context = context;
            this.cards = cards;
            this.loveMode = loveMode;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_gridview_member_card, null);
            ImageView cardImg = (ImageView) view.findViewById(R.id.iv_card);
            ImageView loveImg = (ImageView) view.findViewById(R.id.iv_star);
            TextView nameText = (TextView) view.findViewById(R.id.tv_name);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_bg);

            // 愛心
            loveImg.setImageResource(loveMode ? R.drawable.star_clicked : R.drawable.star_grey);

            // 背景
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable takes this radius in pixels.
            background.setCornerRadius(15);
            // Without a color, the card's name is shown on the theme's primary color and no image
            // is loaded. With one, the value is read as hex after a '#' prefix, so "FF8800"
            // becomes #FF8800. A pure white card also gets a 1-pixel grey border so its edge stays
            // visible.
            if (AppHelper.isBlankOrDefault(cards.get(position).color)) {
                nameText.setText(cards.get(position).name);
                background.setColor(context.getResources().getColor(ThemeManager.themePrimaryRes));
            } else {
                if (cards.get(position).color.equals("FFFFFF")) background.setStroke(1, Color.parseColor("#cfcfcf"));
                background.setColor(Color.parseColor("#" + cards.get(position).color));

                Glide.with(context)
                        .load(AppHelper.toAbsoluteUrl(cards.get(position).smallIconUrl))
                        .into(cardImg);
            }
            layout.setBackgroundDrawable(background);

            // 愛心點擊
            loveImg.setOnClickListener(v -> {
                Gson gson = new Gson();
                // In the 全部 adapter, the card is marked loved and dropped from normalCards, which
                // is this adapter's own list; lovedCards only gains it at the next loadCards. In
                // the 最愛 adapter, the card is unmarked and moved: with lovedCards [A, B], tapping
                // position 1 leaves [A] and appends B to normalCards.
                if (!loveMode) {
                    cards.get(position).isLove = true;
                    normalCards.remove(cards.get(position));
                } else {
                    cards.get(position).isLove = false;
                    normalCards.add(cards.remove(position));
                }
                // Only this adapter is refreshed. The other tab catches up because each tab click
                // reloads the cards.
                notifyDataSetChanged();

                // 更新本地
                String json = gson.toJson(allCards);
                AppHelper.putStringPref(context, "key_member_cards", json);

            });

            // 整個item點擊
            view.setOnClickListener(v -> DialogUtils.showMemberCardDialog(context, cards.get(position), isManage -> {
                if (isManage) {
                    Analytics.logEvent(hostActivity, "管理卡片");
                    Intent intent = new Intent(hostActivity, MemberCardDetailActivity.class);
                    intent.putExtra("data", cards.get(position) );
                    intent.putExtra("noAdd", true);
                    intent.putExtra("isFromList", true);
                    startActivity(intent);
                } else {
                    checkBindReminder(context);
                }
            }));
            return view;
        }
    }

    public final void initGrid() {
        normalCards = new ArrayList<>();
        allCards = new ArrayList<>();
        lovedCards = new ArrayList<>();
        // Creates the lists, so it must run before loadCards. cardAdapter (全部) is bound to
        // normalCards with loveMode false, loveAdapter (最愛) to lovedCards with loveMode true.
        cardAdapter = new CardGridAdapter(getContext(), normalCards, false);
        loveAdapter = new CardGridAdapter(getContext(), lovedCards, true);
        // Two columns with 20-pixel gaps both horizontally and vertically.
        cardGrid.setNumColumns(2);
        cardGrid.setHorizontalSpacing(20);
        cardGrid.setVerticalSpacing(20);
        cardGrid.setAdapter(cardAdapter);
        // Each tab reloads from preferences before swapping the adapter, so star changes made in
        // the other tab show up.
        loveTabView.setOnClickListener(v -> { loadCards(); cardGrid.setAdapter(loveAdapter); });
        allTabView.setOnClickListener(v -> { loadCards(); cardGrid.setAdapter(cardAdapter); });
    }

    public final void setAddClickListener() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that AppHelper treats as too soon after the previous one.
                if (AppHelper.isShortTapDebounced()) return;
                Analytics.logEvent(hostActivity, "新增會員卡");
                Intent intent = new Intent(getActivity(), AddMemberCardActivity.class);
                startActivity(intent);
            }
        });
    }

    public final void bindViews(View view) {
        cardGrid = (AllDisplayGridView) view.findViewById(R.id.gv_all);
        addButton = (ImageView) view.findViewById(R.id.iv_add);
        arrowView = view.findViewById(R.id.iv_arrow);
        bgView = view.findViewById(R.id.iv_bg);
        descView = view.findViewById(R.id.tv_description);
        loveTabView = view.findViewById(R.id.tv_love);
        allTabView = view.findViewById(R.id.tv_all);
    }

    /**
     * Both branches open EBarcodeRegisterAndBindActivity. Only the analytics event and the type
     * extra differ: 1 for register, 0 for login. Request code 843 comes back to this fragment's
     * onActivityResult.
     */
    private void startBindActivity(boolean isRegister) {
        Intent intent;
        int type;
        if (isRegister) {
            Analytics.logEvent(hostActivity, "註冊載具-從會員卡");
            intent = new Intent(hostActivity, EBarcodeRegisterAndBindActivity.class);
            type = 1;
        } else {
            Analytics.logEvent(hostActivity, "登入載具-從會員卡");
            intent = new Intent(hostActivity, EBarcodeRegisterAndBindActivity.class);
            type = 0;
        }
        intent.putExtra("type", type);
        startActivityForResult(intent, 843);
    }

    /**
     * Does nothing once a carrier is bound. Otherwise the dialog appears only when more than
     * remindInterval seconds have passed since the stored time. That time is saved right after the
     * dialog is requested, regardless of the choice made in it. With no stored value, previous is
     * 0, so the first check passes.
     */
    public final void checkBindReminder(Context context) {
        if (UserSession.isBound(context)) {
            return;
        }
        long remindInterval = 3 * 24 * 60 * 60; // 3 天（秒）
        final long previous = AppHelper.getLongPref(context, "key_member_card_bind_time", 0L);
        long now = System.currentTimeMillis()/1000;//毫秒 -> 秒
        // remindInterval is 259200. If the dialog was last shown at second T, a tap at T + 259200
        // is still within the interval and returns, while one at T + 259201 shows the dialog.
        if (((now - previous) <= remindInterval)) {
            return;
        }
        DialogUtils.showAdvertiseDialog(hostActivity, isRegister -> startBindActivity(isRegister));
        AppHelper.putLongPref(context, "key_member_card_bind_time", now);
    }

    public final void updateTabVisibility() {
        // The key_has_member_card flag chooses between the two tabs and the intro views
        // (description, background image, arrow). The grid itself is not hidden here.
        boolean hasCard = AppHelper.getBooleanPref(getActivity(), "key_has_member_card", false);
        if (hasCard) {
            descView.setVisibility(View.GONE);
            bgView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            loveTabView.setVisibility(View.VISIBLE);
            allTabView.setVisibility(View.VISIBLE);

        } else {
            loveTabView.setVisibility(View.GONE);
            allTabView.setVisibility(View.GONE);
            bgView.setVisibility(View.VISIBLE);
            descView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_member_card, container, false);
        bindViews(rootView);
        setAddClickListener();
        // initGrid needs the tab views from bindViews. The first loadCards waits for onResume,
        // which comes after the view exists.
        initGrid();
        return rootView;
    }

}

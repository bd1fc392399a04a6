package money.com.cwinvoice.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.scanner.BarcodeEncoder;

import java.util.ArrayList;
import java.util.Iterator;

import money.com.cwinvoice.R;
import money.com.cwinvoice.model.MemberCard;

public class MemberCardDetailActivity extends androidx.appcompat.app.AppCompatActivity
{
    public ImageView backImage;
    public ImageView barcodeImage;
    public ImageView cardImage;
    public TextView deleteText;
    public TextView titleText;
    public TextView numberText;
    public TextView editText;
    public TextView cardNameText;
    public Button okButton;
    public Button helpButton;
    public Button shareButton;
    public RelativeLayout detailLayout;
    public RelativeLayout helpLayout;
    public RelativeLayout toolbar;
    public RelativeLayout cardBackground;

    public MemberCard card;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getTheme().applyStyle(ThemeManager.themeStyleRes, true);

        setContentView(R.layout.activity_member_card_detail);

        bindViews();

        // Listeners read card only when clicked, so they can be wired before bindCard sets it.
        setupListeners();

        bindCard();

        generateBarcode();

        boolean isNoNeedAdd = getIntent().getBooleanExtra("noAdd", false);

        if (isNoNeedAdd) return;

        saveCardToList();
    }

    /**
     * Reads the stored list, starting from an empty one when the preference is blank or default,
     * appends this card and writes the whole list back. Nothing checks for an equal card already
     * stored, so every creation without "noAdd" adds another copy.
     */
    public final void saveCardToList()
    {
        String memberCard = AppHelper.getStringPref(this, "key_member_cards", "");

        Gson gson = new Gson();
        ArrayList<MemberCard> cards = new ArrayList<>();

        if (!AppHelper.isBlankOrDefault(memberCard))
        {
            cards = gson.fromJson(memberCard, new TypeToken<ArrayList<MemberCard>>()
            {
            }.getType());
        }

        cards.add(card);
        AppHelper.putStringPref(this, "key_member_cards", gson.toJson(cards));
    }

    public final void bindCard()
    {
        // The intent must carry a MemberCard under "data"; title, color, name, barCode and
        // bigIconUrl are read from it as is.
        card = (MemberCard) getIntent().getSerializableExtra("data");

        titleText.setText(card.title);

        // The theme color is set first, and a card color may override it below.
        toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

        // With no card color, the card name is shown as text over the theme color and no card
        // image is loaded.
        if (AppHelper.isBlankOrDefault(card.color))
        {
            cardNameText.setText(card.name);

            cardBackground.setBackgroundColor(
                    androidx.core.content.ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

            return;
        }

        // The color is six hex digits without '#', in RRGGBB form. Only exactly "FFFFFF" keeps the
        // theme-colored toolbar and status bar, and since the check is case-sensitive, "ffffff"
        // recolors them.
        if (!card.color.equals("FFFFFF"))
        {
            toolbar.setBackgroundColor(Color.parseColor("#" + card.color));

            AppHelper.setStatusBarColorValue(getWindow(), this, Color.parseColor("#" + card.color));
        }

        cardBackground.setBackgroundColor(Color.parseColor("#" + card.color));

        // The large icon is loaded from the URL that toAbsoluteUrl builds from bigIconUrl.
        Glide.with(this)
           .load(AppHelper.toAbsoluteUrl(card.bigIconUrl))
           .into(cardImage);
    }

    /**
     * Loads the stored list, removes the first card whose barCode, name and parentBan all equal
     * this card's, and saves the rest. The break means only one copy is removed even when
     * duplicates were stored. If the list ends up empty, "key_has_member_card" is set to false.
     */
    public final void deleteCard()
    {
        // 記錄事件
        Analytics.logEvent(this, "刪除卡片-" + card.title);

        String memberCard = AppHelper.getStringPref(this, "key_member_cards", "");

        Gson gson = new Gson();
        ArrayList<MemberCard> cards = gson.fromJson(memberCard, new TypeToken<ArrayList<MemberCard>>()
        {
        }.getType());

        Iterator<MemberCard> iter = cards.iterator();

        while (iter.hasNext())
        {
            // This local shadows the field, and this.card is the card on screen.
            MemberCard card = iter.next();

            if (card.barCode.equals(this.card.barCode) && card.name.equals(this.card.name)
                    && card.parentBan.equals(this.card.parentBan))
            {
                iter.remove();
                break;
            }
        }

        // 如果卡片剩餘數量為 0，則標記沒有會員卡
        if (cards.size() == 0)
        {
            AppHelper.putBooleanPref(this, "key_has_member_card", false);
        }

        // 儲存刪除後的會員卡
        AppHelper.putStringPref(this, "key_member_cards", gson.toJson(cards));
    }

    public final String buildLineUrl()
    {
        return "line://msg/text/?" + buildShareText();
    }

    /**
     * Fixed promotional sentences with this card's title and barCode spliced in, ending in a
     * download link.
     */
    public final String buildShareText()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("我發現，只要安裝發票集點王，出門就不用再帶一堆點數會員卡了！")
                .append("不管是全聯、誠品，還是全家，只要出示手機就可以集點，且支援的卡片種類超過60種！")
                .append("我們還可以共用 ").append(card.title).append(" 會員卡號").append(card.barCode)
                .append("，集點搶回饋唷～快來試試！")
                .append("點此下載發票集點王，發票、卡片通通無紙化>>>")
                .append("https://link.example/download");

        return sb.toString();
    }

    public final void setupListeners()
    {
        backImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marks that member cards exist, then brings MainActivity forward. CLEAR_TOP
                // closes the activities above an existing MainActivity in the task, and this
                // method does not call finish itself.
                AppHelper.putBooleanPref(MemberCardDetailActivity.this, "key_has_member_card", true);

                Intent mainIntent = new Intent(MemberCardDetailActivity.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On "是" the card is deleted and MainActivity is started. "否" has no listener and
                // only closes the dialog.
                new AlertDialog.Builder(MemberCardDetailActivity.this)
                        .setTitle("是否刪除這張卡")
                        .setPositiveButton("是", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                deleteCard();

                                Intent mainIntent = new Intent(MemberCardDetailActivity.this, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainIntent);
                            }
                        })
                        .setNegativeButton("否", null)
                        .show();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The OK and help buttons swap between the detail and help panels, so exactly one
                // is visible after either tap.
                detailLayout.setVisibility(View.VISIBLE);
                helpLayout.setVisibility(View.GONE);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                detailLayout.setVisibility(View.GONE);
                helpLayout.setVisibility(View.VISIBLE);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 記錄事件
                Analytics.logEvent(MemberCardDetailActivity.this, "共享卡號-" + card.title);

                shareCard();
            }
        });

        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppHelper.putBooleanPref(MemberCardDetailActivity.this, "key_has_member_card", true);

                // Only with "isFromList" true does edit open MemberCardInputActivity with this
                // card. Otherwise it finishes and returns to whatever started this screen.
                boolean isFromList = getIntent().getBooleanExtra("isFromList", false);

                if (isFromList)
                {
                    Intent inputIntent = new Intent(MemberCardDetailActivity.this, MemberCardInputActivity.class);
                    inputIntent.putExtra("data", card);
                    startActivity(inputIntent);
                }
                else
                {
                    finish();
                }
            }
        });
    }

    public final void bindViews()
    {
        backImage = (ImageView) findViewById(R.id.iv_back);
        barcodeImage = (ImageView) findViewById(R.id.iv_barcode);
        cardImage = (ImageView) findViewById(R.id.iv_card);
        deleteText = (TextView) findViewById(R.id.tv_del);
        numberText = (TextView) findViewById(R.id.tv_number);
        editText = (TextView) findViewById(R.id.tv_edit);
        cardNameText = (TextView) findViewById(R.id.tv_cardname);
        okButton = (Button) findViewById(R.id.btn_ok);
        helpButton = (Button) findViewById(R.id.btn_help);
        shareButton = (Button) findViewById(R.id.btn_share);
        detailLayout = (RelativeLayout) findViewById(R.id.rl_detail);
        helpLayout = (RelativeLayout) findViewById(R.id.rl_help);
        titleText = (TextView) findViewById(R.id.tv_title);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        cardBackground = (RelativeLayout) findViewById(R.id.rl_cardbg);
    }

    /**
     * Draws card.barCode in the card's ZXing format at 260 by 90. If encoding throws
     * WriterException or IllegalArgumentException, the trace is printed and the image stays empty.
     * The number text is set either way, so the code remains readable.
     */
    public final void generateBarcode()
    {
        try
        {
            Bitmap bitmap = BarcodeEncoder.encodeBitmap(card.barCode, card.getZXingFormat(), 260, 90);

            barcodeImage.setImageBitmap(bitmap);
        }
        catch (WriterException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        numberText.setText(card.barCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key does what the back arrow does. The event is then still passed to super, so
        // the default back handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            AppHelper.putBooleanPref(this, "key_has_member_card", true);

            Intent mainIntent = new Intent(MemberCardDetailActivity.this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }

        return super.onKeyDown(keyCode, event);
    }

    public final void shareCard()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(buildLineUrl()));

            startActivity(intent);
        }
        //Line 未安裝
        catch(ActivityNotFoundException e)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=jp.naver.line.android"));

            startActivity(intent);
        }
    }
}

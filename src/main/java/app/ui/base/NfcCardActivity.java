/*
 * Base screen for adding a contactless card as a carrier: it reads a card's tag id over NFC, shows
 * it as the card number, and submits it with a nickname through InvoiceApi.bindCarrierCard.
 * onCreate binds the views, prepares foreground dispatch, loads this page's carriers and wires the
 * listeners. onResume enables dispatch and starts the scan animation while no card has been read,
 * and onPause disables dispatch. Tag intents arrive in onNewIntent and pass through
 * handleNfcIntent to handleTag, which sets cardNumber; the aggregate button later copies it into
 * pendingCardNumber for the request. Subclasses supply the carrier name, the carrier type and the
 * store-aggregation activity class.
 */
package app.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.airbnb.lottie.LottieAnimationView;

import app.invoice.CarrierManager;
import app.feature.DialogUtils;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.invoice.task.CarrierLoadTask;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.AbstractAggregateActivity;
import money.com.cwinvoice.bean.CarrierItem;

import org.json.JSONObject;

/**
 * @apiNote 感應式載具新增介面
 */
public abstract class NfcCardActivity extends Activity {

  public static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance();
  public NfcAdapter nfcAdapter;
  public PendingIntent pendingIntent;
  public IntentFilter[] techFilters;
  public String[][] techLists;
  public TextView cardNumberText;
  public AlertDialog infoDialog;
  public RelativeLayout toolbarLayout;
  public RelativeLayout maskLayout;
  public LottieAnimationView scanAnimation;
  public TextView scanText;
  public RelativeLayout teachLayout;
  public EditText nicknameInput;
  public RelativeLayout backLayout;
  public TextView titleText;
  public Button aggregateButton;
  public TextView otherWayText;
  public ProgressDialog loadingDialog;
  public CarrierLoadTask carrierTask;
  /**
   * Filled by loadCarriers with the manager's items of this page's carrier type that are already
   * aggregated.
   */
  public List<CarrierItem> aggregatedCarriers;
  public List<CarrierItem> carrierItems;
  public String cardNumber;
  /**
   * Snapshot of cardNumber taken on each aggregate-button tap, so the request uses the value read
   * at tap time; empty until the first tap.
   */
  public String pendingCardNumber = "";
  public String nickname = "";


  public final void animateTeachHint() {

    // Fades the teach hint, which showTeachHint left visible at alpha 0, toward full opacity over
    // one second; startScan schedules this ten seconds after scanning starts.
    ViewCompat.animate(teachLayout).alphaBy(0.4F).alpha(1.0F).setDuration(1000L).start();
  }

  /**
   * Reads the bytes as an unsigned little-endian number, weighting byte i by 256 to the power i,
   * so {0x01, 0x02} gives 1 + 2 × 256 = 513. After eight bytes m wraps to 0 in long arithmetic, so
   * any further bytes add nothing.
   */
  public final long bytesToLong(byte[] bytes) {
    long l = 0, m = 1;
    for (int i = 0; i < bytes.length; i++) {
      l += (bytes[i] & 0xff) * m;
      m *= 0x100;
    }

    return l;
  }

  public final String handleTag(Parcelable tag) {

    StringBuilder sb = new StringBuilder();
    Tag myTag = (Tag) tag;

    byte[] data = myTag.getId();
    sb.append("Tag ID (dec): ").append(bytesToLong(data)).append("\n");

    // Only the first read hides the scan overlay; later taps just replace the number, and a
    // non-null cardNumber also stops checkNfcEnabled from restarting the scan.
    if (cardNumber == null) {
      hideScanViews();
    }
    cardNumber = String.valueOf(bytesToLong(data));
    cardNumberText.setText(cardNumber);
    return sb.toString();
  }

  public final void checkNfcEnabled() {

    // getDefaultAdapter gives null on a device without NFC, so that case gets the same dialog as
    // NFC being switched off.
    if (nfcAdapter != null && nfcAdapter.isEnabled()) {

      if (cardNumber == null) {
        startScan();
      }
    } else {
      showNfcDialog(R.string.error, R.string.no_open_nfc);
    }
  }


  /**
   * @apiNote 載入載具資訊並記錄於當前類別中
   */
  public final void loadCarriers() {
    aggregatedCarriers = new ArrayList();
    carrierItems = CarrierManager.getInstance().getCarrierItems();
    for (CarrierItem item : carrierItems) {
      if (item.getCarrierType().equals(getCarrierType()) && item.isAggregated()) {
        aggregatedCarriers.add(item);
      }
    }
    // Built here but shown only by showProgressDialog when a bind request starts; it cannot be
    // cancelled, so it stays up until the request callback dismisses it.
    loadingDialog = new ProgressDialog(this);
    loadingDialog.setIndeterminate(true);
    loadingDialog.setTitle("請稍後");
    loadingDialog.setMessage("財政部載具歸戶進行中．．．");
    loadingDialog.setCancelable(false);

    carrierTask = new CarrierLoadTask(
      this,
      "3J0002",
      CarrierManager.getInstance().getCarrierId(),
      CarrierManager.getInstance().getCarrierKey());

    // titleText must already be bound, which is why onCreate calls this after its findViewById
    // calls.
    titleText.setText("新增" + getCarrierName());
  }

  /**
   * @apiNote 取得此頁面的載具名稱
   */
  public abstract String getCarrierName();


  /**
   * @apiNote 綁定監聽器至UI畫面上
   */
  public final void bindListeners() {
    backLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    teachLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The teach hint leads to the system NFC settings so the user can switch NFC on and come
        // back.
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
        Analytics.logEvent(NfcCardActivity.this, "前往設定重啟NFC");
      }
    });

    otherWayText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openAggregateActivity();
        Analytics.logEvent(NfcCardActivity.this, "前往超商歸戶流程頁");
      }
    });

    aggregateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        pendingCardNumber = cardNumber;
        nickname = nicknameInput.getText().toString().trim();
        Analytics.logEvent(NfcCardActivity.this, "確認送出NFC歸戶資料");

        // A tap before any card was read leaves cardNumber null, so nothing is sent and no dialog
        // appears; an empty nickname is still sent.
        if (pendingCardNumber == null || pendingCardNumber.equals("")) {
          return;
        }

        showProgressDialog();

        InvoiceApi.bindCarrierCard(
          NfcCardActivity.this,
          pendingCardNumber,
          getCarrierType(),
          nickname,
          new InvoiceApi.JsonCallback() {
            @Override
            public void onResult(final boolean result, final JSONObject json) {

              // All dialog and finish work is posted to the UI thread, because the callback is not
              // guaranteed to run there.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {

                  if (json != null) {
                    try {
                      String statusCode = json.optString("statusCode");
                      String message = json.optString("message");

                      // Only status "200" counts as success: the caller gets RESULT_OK and the
                      // screen closes. Any other status shows the server's message and leaves the
                      // screen open for another try.
                      if (statusCode.equals("200")) {
                        CarrierManager.getInstance().setEnabled(true);
                        setResult(RESULT_OK);
                        finish();
                      } else {
                        CarrierManager.getInstance().setEnabled(true);
                        DialogUtils.showConfirmDialog(NfcCardActivity.this,
                          "歸戶失敗", message, "確定", new DialogUtils.IOnConfirmedListener() {
                            @Override
                            public void onConfirm(boolean result) {

                            }
                          });
                      }

                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  } else {
                    // With no JSON body the boolean result is not consulted; the network check
                    // only picks between a no-connection message and a busy-system message.
                    if (!AppHelper.isNetworkAvailable(NfcCardActivity.this)) {
                      DialogUtils.showConfirmDialog(NfcCardActivity.this,
                        "無網路連結", "請檢查網路是否連接", "確定", new DialogUtils.IOnConfirmedListener() {
                          @Override
                          public void onConfirm(boolean result) {

                          }
                        });
                    } else {

                      DialogUtils.showConfirmDialog(NfcCardActivity.this,
                        "財政部系統繁忙", "請稍後再試", "確定", new DialogUtils.IOnConfirmedListener() {
                          @Override
                          public void onConfirm(boolean result) {

                          }
                        });
                    }
                  }

                  // Runs on every outcome, including after finish on success and after a caught
                  // exception, so the non-cancellable progress dialog is always closed.
                  if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                  }
                }
              });

            }
          });


      }
    });


  }

  /**
   * @apiNote 取得此頁面對於財政部的載具歸戶類型
   */
  public abstract String getCarrierType();

  /**
   * @apiNote 顯示淡淡的提示，教使用者怎麼操作
   */
  public final void showTeachHint() {
    // Visible but fully transparent, so the hint keeps its place in the layout and appears only
    // once animateTeachHint fades it in.
    teachLayout.setVisibility(View.VISIBLE);
    teachLayout.setAlpha(0.0f);
  }

  /**
   * @apiNote 取得超商歸戶頁面的Activity類別
   */
  public abstract Class<? extends AbstractAggregateActivity> getAggregateActivityClass();

  /**
   * @apiNote 開啟超商匯入流程
   */
  public final void openAggregateActivity() {
    Intent intent = new Intent(NfcCardActivity.this, getAggregateActivityClass());
    startActivity(intent);
    // Finishing hands the flow to the store-aggregation screen, so Back from there does not return
    // to the NFC scan.
    finish();
  }

  public final void handleNfcIntent(Intent intent) {

    String action = intent.getAction();
    // Tag, tech and NDEF discovery intents are all accepted; any other action, such as the launch
    // intent, is ignored.
    if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
      || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
      || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

      NdefMessage[] msgs;
      Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      if (rawMsgs != null) {
        msgs = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
          msgs[i] = (NdefMessage) rawMsgs[i];
        }
        // The card number is the tag's id, with or without NDEF messages.
        handleTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
      } else {
        Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        handleTag(tag);

      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Resources.Theme theme = getTheme();
    // Applying the style before setContentView makes the inflated views use the theme chosen in
    // ThemeManager.
    theme.applyStyle(ThemeManager.themeStyleRes, true);
    setContentView(R.layout.activity_nfc_detect);

    cardNumberText = (TextView) findViewById(R.id.tv_card_inner_num);

    // Built once with a positive button that opens NFC settings; showNfcDialog fills in the title,
    // message and cancel button each time it is shown.
    infoDialog = new AlertDialog.Builder(this)
      .setPositiveButton("前往", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
          startActivity(intent);
          Analytics.logEvent(NfcCardActivity.this, "前往開啟NFC");
        }
      }).create();
    toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
    maskLayout = (RelativeLayout) findViewById(R.id.rl_animation_mask);
    scanAnimation = (LottieAnimationView) findViewById(R.id.lav_scan_animation);
    scanText = (TextView) findViewById(R.id.tv_scan);
    teachLayout = (RelativeLayout) findViewById(R.id.rl_scan_teach);
    nicknameInput = (EditText) findViewById(R.id.et_carrier_nickname);
    backLayout = (RelativeLayout) findViewById(R.id.rl_back);
    titleText = (TextView) findViewById(R.id.tv_title);
    aggregateButton = (Button) findViewById(R.id.btn_aggregate);
    otherWayText = (TextView) findViewById(R.id.tv_another_way);

    toolbarLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, ThemeManager.themePrimaryRes));


    try {
      // Must run before onResume, which hands the adapter, pending intent and filters to
      // enableForegroundDispatch. If the exception is thrown, setup stops after the adapter and
      // pending intent are set, leaving techFilters and techLists null.
      setupNfcForeground();
    } catch (IntentFilter.MalformedMimeTypeException e) {
      e.printStackTrace();
    }

    // Views are all bound by this point, which showTeachHint, loadCarriers and bindListeners each
    // rely on.
    showTeachHint();
    loadCarriers();
    bindListeners();

  }

  @Override
  public void onNewIntent(Intent intent) {
    // setIntent keeps getIntent in step with the latest tag intent, which arrives here because the
    // pending intent uses SINGLE_TOP.
    setIntent(intent);
    handleNfcIntent(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (nfcAdapter != null) {
      // Foreground dispatch must be disabled before the activity leaves the foreground; this
      // matches the enable in onResume.
      nfcAdapter.disableForegroundDispatch(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (nfcAdapter != null) {
      nfcAdapter.enableForegroundDispatch(this, pendingIntent, techFilters, techLists);
    }
    // Runs on every resume, so coming back from the NFC settings screen re-checks the switch and
    // starts the scan if no card was read yet.
    checkNfcEnabled();
  }

  /**
   * @apiNote 隱藏掃描所有相關的View
   */
  public final void hideScanViews() {

    // The other-way link is hidden too, so moving to store aggregation is offered only before a
    // card is read.
    maskLayout.setVisibility(View.INVISIBLE);
    scanText.setVisibility(View.INVISIBLE);
    scanAnimation.setVisibility(View.INVISIBLE);
    teachLayout.setVisibility(View.INVISIBLE);
    otherWayText.setVisibility(View.INVISIBLE);

  }

  public final void setupNfcForeground() throws IntentFilter.MalformedMimeTypeException {
    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    // Targets this same activity class with SINGLE_TOP, so tag intents reach the running instance
    // through onNewIntent instead of starting a new one.
    pendingIntent = PendingIntent.getActivity(this, 0,
      new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
    ndef.addDataType("*/*");
    IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
    // Dispatch uses the tag-discovered filter, and the tech list adds tech matches for MIFARE
    // Classic tags.
    techFilters = new IntentFilter[]{td};
    techLists = new String[][]{new String[]{MifareClassic.class.getName()}};
  }

  public final void showNfcDialog(int title, int body) {
    infoDialog.setTitle(title);
    infoDialog.setMessage(getText(body));
    // A null listener means Cancel just closes the dialog, and setButton replaces the button on
    // each call, so repeated shows keep a single Cancel.
    infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    infoDialog.show();
  }

  public final void showProgressDialog() {

    // Showing a dialog on a finishing activity can fail for lack of a valid window, so in that
    // case the request still goes out without the dialog.
    if (!this.isFinishing()) {
      loadingDialog.show();
    }
  }

  /**
   * @apiNote 開始執行NFC掃描的動畫
   */
  public void startScan() {

    // An empty click listener makes the mask consume taps, so views under the scan overlay cannot
    // be pressed while scanning.
    maskLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

      }
    });

    maskLayout.setVisibility(View.VISIBLE);
    scanText.setVisibility(View.VISIBLE);
    scanAnimation.setVisibility(View.VISIBLE);

    // Handler() uses the main thread's looper here; if no card has been tapped within 10000 ms,
    // the teach hint starts fading in.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        animateTeachHint();
      }
    }, 10000);

    // Lottie loads the animation by file name from the app's assets, and it loops while the scan
    // overlay is shown.
    scanAnimation.setAnimation("sweep_card1.json");
    scanAnimation.playAnimation();
    scanAnimation.loop(true);

  }


}

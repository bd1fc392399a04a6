/*
 * Shows the user's phone barcode and saved favourite codes as barcode images, pages through them
 * with arrow buttons, and lists the user's other carriers in a recycler view. refreshAll drives
 * the screen: loadSavedCards reads the favourites and the stored barcode, fetchCarriersFromServer
 * refills the shared static carrierList in the background, and the two visibility methods switch
 * layouts by the bound state and the list size. Bind and carrier flows are started for a result,
 * and only request code 843 with RESULT_OK refreshes the screen, updates the widget and re-enables
 * news on the host MainActivity. currentIndex is shared by the arrows, the barcode tap and
 * updateBarcodeView: 0 is the phone barcode and n > 0 is savedCards entry n - 1.
 */
package money.com.cwinvoice.fragment;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analysis.ui.CaptureFragment;
import analysis.ui.CarrierPickerDialogFragment;
import app.adapter.CarrierAdapter;
import app.feature.UserSession;
import app.feature.AchievementQueue;
import app.feature.CodeListLoader;
import app.feature.DialogUtils;
import app.feature.InvoiceApi;
import app.invoice.CarrierManager;
import app.invoice.KeyPair;
import app.invoice.task.CarrierLoadTask;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.prefs.StringCipher;
import app.prefs.ScreenTracker;
import app.ui.base.BaseFragment;
import app.ui.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.AddCreditCardActivity;
import money.com.cwinvoice.activity.AddOverseaECommerceActivity;
import money.com.cwinvoice.activity.CarrierInvoiceActivity;
import money.com.cwinvoice.activity.EBarcodeRegisterAndBindActivity;
import money.com.cwinvoice.activity.LoveCodeActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.aggregate.AggregateActivityEasyCard;
import money.com.cwinvoice.activity.aggregate.AggregateActivityIcash;
import money.com.cwinvoice.activity.aggregate.AggregateActivityIpass;
import money.com.cwinvoice.activity.aggregate.AggregateActivityLine;
import money.com.cwinvoice.activity.aggregate.AggregateActivityMomo;
import money.com.cwinvoice.activity.aggregate.AggregateActivityPChome;
import money.com.cwinvoice.activity.aggregate.AggregateActivityPXMarket;
import money.com.cwinvoice.activity.aggregate.AggregateActivityShopee;
import money.com.cwinvoice.activity.aggregate.NFCActivityEasyCard;
import money.com.cwinvoice.activity.aggregate.NFCActivityIpass;
import money.com.cwinvoice.bean.CarrierItem;
import money.com.cwinvoice.helper.CarrierHelper;
import money.com.cwinvoice.provider.MyWidgetProvider;

public class BarcodeFragment extends BaseFragment {

    /**
     * Static, so every instance and any other code reading BarcodeFragment.carrierList share one
     * list; bindViews points it at CarrierManager's list, and the adapter is built on that same
     * object, so clearing and refilling it in place changes what the recycler shows.
     */
    public static List<CarrierItem> carrierList = new ArrayList<CarrierItem>();
    public RecyclerView carrierRecyclerView;
    public CarrierAdapter carrierAdapter;


    /**
     * Ranges from 0 to savedCards.size() when bound; the arrows themselves do no bounds check and
     * depend on updateBarcodeView hiding them at each end. Example: bound with two saved cards
     * gives indexes 0, 1 and 2.
     */
    public int currentIndex;
    /**
     * Set only by a successful server load, to the first item it returns; stays null until then,
     * and is what a tap on the barcode image opens.
     */
    public CarrierItem selectedCarrier;
    public TextView nameText;

    public ConstraintLayout noCardLayout;
    public ConstraintLayout noBindLayout;
    public RelativeLayout hasBindLayout;
    public RelativeLayout duplicateLayout;
    public Switch lightSwitch;
    public ImageView barcodeImage, leftArrow, rightArrow;
    public TextView loveNameText, settingText, addCardText;
    /**
     * Each pair's first value is the text encoded into the barcode and its second is the label
     * shown in loveNameText.
     */
    public List<KeyPair> savedCards = new ArrayList<>();
    /**
     * Read from the "barcode" pref with "error" as the fallback; it is shown at index 0 and is
     * what the copy button puts on the clipboard.
     */
    public String barcodeValue;

    private void showBindChoice(View view) {
        // The dialog reports true for registering and false for logging in, and both values are
        // passed straight through.
        DialogUtils.showAdvertiseDialog(hostActivity, isRegisterSelected -> startBindActivity(isRegisterSelected));
    }

    private void startBindActivity(boolean register) {
        Intent intent;
        if (register) {
            Analytics.logEvent(hostActivity, "註冊載具-從載具");
            intent = new Intent(hostActivity, EBarcodeRegisterAndBindActivity.class);
            intent.putExtra("type", 1);
        } else {
            Analytics.logEvent(hostActivity, "登入載具-從載具");
            intent = new Intent(hostActivity, EBarcodeRegisterAndBindActivity.class);
            intent.putExtra("type", 0);
        }
        // 843 is the request code that onActivityResult checks, and a RESULT_OK from this screen
        // triggers the refresh there. The "type" extra is 1 for registering and 0 for logging in.
        startActivityForResult(intent, 843);
    }

    /**
     * Order matters: bindViews creates the views and carrierAdapter that setUpListeners attaches
     * to, and refreshAll then needs both to set visibility and images.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_barcode, container, false);
        bindViews(view);
        setUpListeners();
        refreshAll();

        return view;
    }

    public final void bindViews(View view) {
        barcodeImage = view.findViewById(R.id.iv_barcode);
        hasBindLayout = view.findViewById(R.id.rl_has_bind);
        noBindLayout = view.findViewById(R.id.cl_no_bind);
        noCardLayout = view.findViewById(R.id.cl_no_card);
        duplicateLayout = view.findViewById(R.id.rl_duplicate);
        leftArrow = view.findViewById(R.id.iv_left);
        rightArrow = view.findViewById(R.id.iv_right);
        nameText = view.findViewById(R.id.tv_name);
        loveNameText = view.findViewById(R.id.tv_loveName);
        settingText = view.findViewById(R.id.tv_setting);
        addCardText = view.findViewById(R.id.tv_addcard);
        carrierRecyclerView = view.findViewById(R.id.rv_carrier);
        lightSwitch = view.findViewById(R.id.sw_light);

        // loadCarriers must run before getCarrierItems so the list taken here already holds the
        // stored carriers.
        CarrierManager.getInstance().loadCarriers(hostActivity);
        carrierList = CarrierManager.getInstance().getCarrierItems();

        carrierAdapter = new CarrierAdapter(hostActivity, carrierList);
        // Built with scrolling turned off, so the recycler does not scroll vertically on its own.
        LinearLayoutManager layoutManager = new MyLinearLayoutManager(hostActivity, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        carrierRecyclerView.setLayoutManager(layoutManager);
        carrierRecyclerView.setAdapter(carrierAdapter);


    }


    public final void setUpListeners() {

        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choice 1 opens the love-code screen and choice 2 asks for confirmation before
                // unbinding; any other choice does nothing.
                DialogUtils.showTwoVerticalButtonDialog(hostActivity
                        , "設定條碼", "設定愛心碼", "重新綁定載具條碼", new DialogUtils.IOnChoiceListener() {
                    @Override
                    public void onChoiceSelected(int choice) {

                        if (choice == 1) {
                            Intent intent = new Intent(hostActivity, LoveCodeActivity.class);
                            startActivity(intent);
                            Analytics.logEvent(hostActivity, "設定愛心條碼");
                        } else if (choice == 2) {
                            // In this confirm dialog, choice 2 is the "是" (yes) button; the other
                            // button just closes it.
                            DialogUtils.showTwoOptionDialog(hostActivity, "系統提示", "確定要移除條碼並重新綁定嗎？", "否", "是", new DialogUtils.IOnChoiceListener() {
                                @Override
                                public void onChoiceSelected(int choice) {

                                    if (choice == 2) {
                                        Analytics.logEvent(hostActivity, "重新綁定載具");
                                        unbindCarrier();
                                    }
                                }
                            });
                        }

                    }
                });


            }
        });


        noBindLayout.setOnClickListener(v -> showBindChoice(v));

        // Adding a carrier requires a bound phone barcode, so an unbound user gets a toast and no
        // picker.
        noCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!UserSession.isBound(hostActivity)) {
                    AppHelper.showToast(hostActivity, "請先綁定手機條碼");
                    return;
                }

                showPickerSheet();
            }
        });


        // Decrements with no bound check; the left arrow's container is hidden at index 0, so it
        // cannot be tapped there.
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currentIndex--;
                updateBarcodeView();

            }
        });

        // The right arrow's container is hidden at the last index, which keeps currentIndex at or
        // below savedCards.size().
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currentIndex++;
                updateBarcodeView();

            }
        });

        // No bound check is needed here because updateCarrierVisibility shows addCardText only
        // when the user is bound and has cards.
        addCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPickerSheet();

            }
        });

        // position indexes carrierList directly, which works because the adapter holds that same
        // list object.
        carrierAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent = new Intent(hostActivity, CarrierInvoiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CarrierItem", carrierList.get(position));
                intent.putExtras(bundle);


                startActivity(intent);

            }
        });

        barcodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the phone barcode (index 0) opens its carrier invoices
                if (currentIndex > 0)
                    return;

                Intent intent = new Intent(hostActivity, CarrierInvoiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CarrierItem", selectedCarrier);
                intent.putExtras(bundle);


                startActivity(intent);

            }
        });


        // Always copies barcodeValue, the phone barcode; updateBarcodeView hides this layout for
        // the saved cards.
        duplicateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppHelper.showToast(hostActivity, "手機條碼已複製到剪貼簿");
                ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", barcodeValue);
                clipboard.setPrimaryClip(clip);

            }
        });


        // The choice is stored in "barcodeLight" so markVisible can restore it; checked raises
        // brightness to 0.8 and unchecked restores the previous level.
        lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                AppHelper.putBooleanPref(hostActivity, "barcodeLight", isChecked);

                if (isChecked) {
                    ScreenTracker.setBrightness(hostActivity, 0.8f);
                } else {
                    ScreenTracker.restoreBrightness(hostActivity);
                }

            }
        });


    }

    /**
     * Only reached while bound; a missing pref makes "error" both the shown text and the encoded
     * value, and 700 by 180 is the size passed to the encoder.
     */
    public final void loadBarcode() {
        barcodeValue = AppHelper.getStringPref(hostActivity, "barcode", "error");
        nameText.setText(barcodeValue);

        Bitmap barcode = AppHelper.encodeCode39Barcode(barcodeValue, 700, 180);
        barcodeImage.setImageBitmap(barcode);
    }


    /**
     * Favourites are reloaded on every refresh, and currentIndex returns to 0 only while bound;
     * when unbound the list changes but the image and arrows are left as they were.
     */
    public final void loadSavedCards() {
        savedCards = CodeListLoader.loadFavorites(hostActivity);

        if (UserSession.isBound(hostActivity)) {
            loadBarcode();
            currentIndex = 0;
            updateBarcodeView();
        }


    }


    /**
     * Builds a placeholder carrier with an empty id, aggregated set to false, and a name and type
     * chosen by viewTypeId, logs the tap, and then launches the flow for the item's own view type.
     * An id with no case leaves the item at its defaults, and a NullPointerException during the
     * launch is caught, so the tap then does nothing.
     */
    public void addUnboundCarrier(int viewTypeId) {

        CarrierItem carrier = new CarrierItem();

        switch (viewTypeId) {
            case 1:
                carrier.setCarrierId("");
                carrier.setCarrierName("iCash2.0(未歸戶完成)");

                carrier.setCarrierType("2G0001");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-iCash載具");
                break;


            case 3:
                carrier.setCarrierId("");
                carrier.setCarrierName("悠遊卡(未歸戶完成)");
                carrier.setCarrierType("1K0001");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-悠遊卡載具");
                break;

            case 4:
                carrier.setCarrierId("");
                carrier.setCarrierName("一卡通(未歸戶完成)");
                carrier.setCarrierType("1H0001");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-一卡通載具");
                break;

            case 5:
                carrier.setCarrierId("");
                carrier.setCarrierName("信用卡(未歸戶完成)");
                carrier.setCarrierType("EK0002");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-信用卡載具");
                break;

            case 6:
                carrier.setCarrierId("");
                carrier.setCarrierName("跨境電商載具(未歸戶完成)");
                carrier.setCarrierType("5G0001");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-跨境電商載具");
                break;

            case 7:
                carrier.setCarrierId("");
                carrier.setCarrierName("蝦皮(未歸戶完成)");
                carrier.setCarrierType("ES0011");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-蝦皮會員載具");
                break;

            case 8:
                carrier.setCarrierId("");
                carrier.setCarrierName("PCHome(未歸戶完成)");
                carrier.setCarrierType("EJ0010");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-PCHome會員載具");
                break;

            case 9:
                carrier.setCarrierId("");
                carrier.setCarrierName("Line(未歸戶完成)");
                carrier.setCarrierType("EG0150");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-Line");
                break;
            case 10:
                carrier.setCarrierId("");
                carrier.setCarrierName("momo(未歸戶完成)");
                carrier.setCarrierType("ER0015");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-momo");
                break;
            case 11:
                carrier.setCarrierId("");
                carrier.setCarrierName("全聯(未歸戶完成)");
                carrier.setCarrierType("BG0001");

                carrier.setAggregated(false);
                Analytics.logEvent(hostActivity, "點擊歸戶載具-全聯");
                break;
        }

        try {
            startCarrierActivity(carrier.getViewTypeId());
        } catch (NullPointerException ignored) {
        }

    }

    public final void showPickerSheet() {
        // A tap caught by AppHelper's short-tap debounce is dropped, so a quick second tap does
        // not open a second sheet.
        if (AppHelper.isShortTapDebounced())
            return;

        CarrierPickerDialogFragment carrierPicker = new CarrierPickerDialogFragment();
        carrierPicker.show(getFragmentManager(),
                "IntervalPickerBottomSheetDialogFragment");
    }

    /**
     * Maps a view type id to the activity that adds that carrier. Ids 3 and 4 pick their flow from
     * CarrierManager's verified flag, and ids 2, 0 and anything above 11 start nothing.
     */
    public final void startCarrierActivity(int viewTypeId) {

        switch (viewTypeId) {
            case 1:
                Intent intent = new Intent(hostActivity, AggregateActivityIcash.class);
                // Every aggregate flow uses request code 300, while onActivityResult acts only on
                // 843, so these results trigger no refresh there.
                startActivityForResult(intent, 300);

                break;
            case 3:
                // Verified users get the NFC screen only while the network is up, or else a
                // no-network dialog and no launch; unverified users get the non-NFC screen with no
                // network check.
                if (CarrierManager.getInstance().isVerified()) {
                    // 有nfc的用戶點擊歸戶流程
                    if (AppHelper.isNetworkAvailable(hostActivity)) {
                        Intent nfcIntent = new Intent(hostActivity, NFCActivityEasyCard.class);
                        startActivityForResult(nfcIntent, 300);
                        Analytics.logEvent(hostActivity, "有nfc用戶點擊歸戶流程(EASY_CARD)");
                    } else {
                        DialogUtils.showConfirmDialog(hostActivity, "無網路連線", "請檢察網路是否連接", "確定", null);
                    }
                } else {
                    // 無nfc的用戶點擊歸戶流程
                    Intent eclIntent = new Intent(hostActivity, AggregateActivityEasyCard.class);
                    startActivityForResult(eclIntent, 300);
                    Analytics.logEvent(hostActivity, "無nfc用戶點擊歸戶流程(EASY_CARD)");
                }
                break;

            case 5:
                Intent creditCardIntent = new Intent(hostActivity, AddCreditCardActivity.class);
                startActivityForResult(creditCardIntent, 300);
                break;
            case 4:
                if (CarrierManager.getInstance().isVerified()) {
                    // 有nfc的用戶點擊歸戶流程
                    if (AppHelper.isNetworkAvailable(hostActivity)) {
                        Intent nfcIntent = new Intent(hostActivity, NFCActivityIpass.class);
                        startActivityForResult(nfcIntent, 300);
                        Analytics.logEvent(hostActivity, "有nfc用戶點擊歸戶流程(IPASS)");
                    } else {
                        DialogUtils.showConfirmDialog(hostActivity, "無網路連線", "請檢察網路是否連接", "確定", null);
                    }
                } else {
                    // 無nfc的用戶點擊歸戶流程
                    Intent eclIntent = new Intent(hostActivity, AggregateActivityIpass.class);
                    startActivityForResult(eclIntent, 300);
                    Analytics.logEvent(hostActivity, "無nfc用戶點擊歸戶流程(IPASS)");
                }
                break;
            case 6:
                Intent oversea = new Intent(hostActivity, AddOverseaECommerceActivity.class);
                startActivityForResult(oversea, 300);
                break;
            case 7:
                Intent shopee = new Intent(hostActivity, AggregateActivityShopee.class);
                startActivityForResult(shopee, 300);
                break;
            case 8:
                Intent pchome = new Intent(hostActivity, AggregateActivityPChome.class);
                startActivityForResult(pchome, 300);
                break;
            case 9:
                Intent aggregateLine = new Intent(hostActivity, AggregateActivityLine.class);
                startActivityForResult(aggregateLine, 300);
                break;
            case 10:
                Intent aggregateMomo = new Intent(hostActivity, AggregateActivityMomo.class);
                startActivityForResult(aggregateMomo, 300);
                break;
            case 11:
                Intent aggregatePxMall = new Intent(hostActivity, AggregateActivityPXMarket.class);
                startActivityForResult(aggregatePxMall, 300);
                break;
        }
    }

    public final void updateCarrierVisibility() {
        // Show `carrierRecyclerView` if already has a card
        boolean hasCards = carrierList.size() != 0;
        if (hasCards && UserSession.isBound(hostActivity)) {
            noCardLayout.setVisibility(View.GONE);
            addCardText.setVisibility(View.VISIBLE);
            carrierRecyclerView.setVisibility(View.VISIBLE);
        } else { // Show `noCardLayout` if no cards yet
            noCardLayout.setVisibility(View.VISIBLE);
            addCardText.setVisibility(View.GONE);
            carrierRecyclerView.setVisibility(View.GONE);
        }
    }

    public final void updateBindVisibility() {
        // Show hasBindLayout if the phone barcode is bound
        boolean isBound = UserSession.isBound(hostActivity);
        if (isBound) {
            // Hiding settingText while unbound also keeps the rebind menu out of reach until a
            // barcode is bound.
            noBindLayout.setVisibility(View.GONE);
            hasBindLayout.setVisibility(View.VISIBLE);
            settingText.setVisibility(View.VISIBLE);
        } else { // Show `noBindLayout` if not bound yet
            noBindLayout.setVisibility(View.VISIBLE);
            hasBindLayout.setVisibility(View.GONE);
            settingText.setVisibility(View.GONE);

        }
    }

    /**
     * Needs the host to be a MainActivity because of the cast. Clearing "isBind" also makes
     * fetchCarriersFromServer skip its load from now on, clearing CaptureFragment.bound resets
     * that static flag, and saving the now empty list removes the stored carriers before the
     * layouts and the widget are updated.
     */
    public void unbindCarrier() {
        AppHelper.putBooleanPref(hostActivity, "isBind", false);
        ((MainActivity) hostActivity).setNewsEnabled(false);
        CaptureFragment.bound = false;
        carrierList.clear();
        CarrierHelper.saveCarrierList(hostActivity, carrierList);
        updateBindVisibility();
        updateCarrierVisibility();
        sendWidgetUpdate();
    }


    public final void updateBarcodeView() {
        // barcodeCount counts the phone barcode only while bound. Example: bound with two saved
        // cards gives 3. Index 0 hides left and shows right, index 1 shows both, and index 2 shows
        // left and hides right. With a count of 1 at index 0, both are hidden.
        int validBarcodeCards = UserSession.isBound(hostActivity) ? 1 : 0;
        int barcodeCount = savedCards.size() + validBarcodeCards;


        if (currentIndex == 0 && barcodeCount == 1) {
            ((View) leftArrow.getParent()).setVisibility(View.INVISIBLE);
            ((View) rightArrow.getParent()).setVisibility(View.INVISIBLE);
        } else {
            if (currentIndex == 0) {
                ((View) leftArrow.getParent()).setVisibility(View.INVISIBLE);
                ((View) rightArrow.getParent()).setVisibility(View.VISIBLE);
            } else if (currentIndex == barcodeCount - 1) {
                ((View) leftArrow.getParent()).setVisibility(View.VISIBLE);
                ((View) rightArrow.getParent()).setVisibility(View.INVISIBLE);
            } else {
                ((View) leftArrow.getParent()).setVisibility(View.VISIBLE);
                ((View) rightArrow.getParent()).setVisibility(View.VISIBLE);
            }
        }

        // Encode barcode
        String encodeText = barcodeValue;

        // For a saved card the label and the encoded text come from entry currentIndex - 1, while
        // nameText keeps showing the phone barcode; the copy layout is hidden because it would
        // copy only barcodeValue.
        if (currentIndex > 0) {
            loveNameText.setText(savedCards.get(currentIndex - 1).second);
            encodeText = savedCards.get(currentIndex - 1).first;
            duplicateLayout.setVisibility(View.INVISIBLE);
        } else {
            duplicateLayout.setVisibility(View.VISIBLE);
            nameText.setText(barcodeValue);
            loveNameText.setText("");
        }

        // The image is re-encoded on every call, so paging always shows the value for the current
        // index.
        Bitmap barcode = AppHelper.encodeCode39Barcode(encodeText, 700, 180);
        barcodeImage.setImageBitmap(barcode);
    }

    @Override
    public void onResume() {
        // Unlike refreshAll, this does not load from the server; it re-reads favourites and resets
        // the layouts each time the fragment resumes.
        super.onResume();
        loadSavedCards();
        updateBindVisibility();
        updateCarrierVisibility();
    }


    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to MyWidgetProvider, with an id array
     * built from R.xml.widget_info, so the provider redraws from the current state.
     */
    public void sendWidgetUpdate() {
        int[] ids = new int[]{R.xml.widget_info};
        Intent intent = new Intent(hostActivity, MyWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        hostActivity.sendBroadcast(intent);
    }


    /**
     * Left empty, so the call from markVisible has no effect here.
     */
    @Override
    public void initViews(){}

    public final void fetchCarriersFromServer() {
        // Reads the "isBind" pref directly, the same flag unbindCarrier clears, and loads nothing
        // while the user is unbound.
        boolean isBound = AppHelper.getBooleanPref(hostActivity, "isBind", false);
        if (!isBound) return;

        // The query uses a fixed carrier type together with the stored barcode and verify code
        // from UserSession.
        CarrierLoadTask loadCarriersTask = new CarrierLoadTask(hostActivity,
                "3J0002", UserSession.getBarcode(hostActivity),
                UserSession.getVerifyCode(hostActivity));

        loadCarriersTask.setListener(new CarrierLoadTask.CarriersListener() {
            @Override
            public void onCarriersLoaded(boolean success, List<CarrierItem> carrierItems) {

                // On failure the current list, adapter and saved copy stay untouched.
                if (success) {
                    // A successful result must hold at least one item. Example: [X, A, B] sets
                    // selectedCarrier to X and leaves [A, B] in the list.
                    selectedCarrier = carrierItems.get(0);
                    carrierItems.remove(0);

                    // The list object is kept and refilled, so CarrierManager, whose list it is,
                    // and the aggregate screens that read it see the fetched carriers.
                    carrierList.clear();
                    carrierList.addAll(carrierItems);

                    // The same list object is passed back, so the adapter's reference stays
                    // aligned with carrierList for the click handler.
                    carrierAdapter.setCarriers(carrierList);
                    carrierAdapter.notifyDataSetChanged();

                    CarrierHelper.saveCarrierList(hostActivity, carrierList);
                    updateCarrierVisibility();
                }

            }
        });

        // Runs on the shared thread pool, so loads started by onCreateView and markVisible can
        // overlap, and each one that succeeds rewrites the list.
        loadCarriersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void requestBarcode() {
        // Runs only for a logged-in user. The access token pref, empty if missing, is encrypted
        // with StringCipher and sent with fixed bonus arguments.
        if (UserSession.isLoggedIn(hostActivity)) {
            String cryptoString = StringCipher.encryptAes("JW2olhZGmgrQaS3obEQACm4d2sKJ3X", AppHelper.getStringPref(hostActivity, "keyCWC_access_token", ""));
            InvoiceApi.claimBonus(hostActivity, "VRA4", true, cryptoString, "super_achieve_barcode", 1, new InvoiceApi.StringCallback() {
                @Override
                public void onResult(boolean success, String message) {

                    // The achievement toast is shown only on success and only while the host is an
                    // Activity.
                    if (!success || !(hostActivity instanceof Activity))
                        return;
                    AchievementQueue.showAchievementToastNow(hostActivity, message);
                }
            });
        }
    }


    @Override
    public void markVisible() {
        // A saved light setting is applied on every show. If the switch was off, setChecked fires
        // its listener, which writes the pref and raises brightness as well; a saved false leaves
        // the switch and brightness unchanged.
        super.markVisible();
        boolean isBarcodeLightOn = AppHelper.getBooleanPref(hostActivity, "barcodeLight", false);
        if (isBarcodeLightOn) {
            lightSwitch.setChecked(true);
            ScreenTracker.setBrightness(hostActivity, 0.8f);
        }
        refreshAll();
        initViews();
    }

    /**
     * loadSavedCards runs first so the barcode text and image are set before the layouts change.
     * The server load finishes later, so these two visibility calls use the current list, and a
     * successful load calls updateCarrierVisibility again.
     */
    public final void refreshAll() {
        loadSavedCards();
        fetchCarriersFromServer();
        updateBindVisibility();
        updateCarrierVisibility();
    }

    @Override
    public void markHidden() {
        super.markHidden();
        // Brightness is restored whenever the fragment is hidden, whatever the switch shows, so
        // the raised level applies only while it is visible.
        ScreenTracker.restoreBrightness(hostActivity);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the bind or register result of 843 is handled; the aggregate flows' code 300 and
        // any cancelled result fall through. On success the bonus is claimed, the screen and
        // widget refresh, and the host must be a MainActivity for the cast.
        super.onActivityResult(requestCode, resultCode, data);
        // 綁載具成功，刷新
        // 註冊條碼成功，刷新
        if (requestCode == 843 && resultCode == Activity.RESULT_OK) {
            requestBarcode();
            refreshAll();
            sendWidgetUpdate();
            ((MainActivity) hostActivity).setNewsEnabled(true);
        }
    }

    /** LinearLayoutManager whose vertical scrolling can be switched off. */
    public class MyLinearLayoutManager extends LinearLayoutManager {
        /**
         * Defaults to true, but the constructor always overwrites it with its argument.
         */
        public boolean scrollEnabled = true;

        public MyLinearLayoutManager(Context context, boolean scrollEnabled) {
            super(context);
            this.scrollEnabled = scrollEnabled;
        }

        @Override
        public boolean canScrollVertically() {
            // Vertical scrolling needs both this flag and the base manager's own check, so false
            // blocks it whatever the orientation.
            return scrollEnabled && super.canScrollVertically();
        }
    }

}

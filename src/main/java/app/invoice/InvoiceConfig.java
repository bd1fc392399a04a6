/*
 * Flat set of configuration values, ints defaulting to 0 and strings to "", saved field by field
 * into the "inv_config" preference group through PreferenceHelper. Callers fill the public fields
 * and then call saveConfig. Nothing here reads the values back, so any reader must use the keys
 * saveConfig writes, not the field names or the toString labels.
 */
package app.invoice;

import android.content.Context;

import app.prefs.PreferenceHelper;

public class InvoiceConfig {

    /**
     * Stored with putIntPref. An instance where these are never set still saves zeros over any
     * earlier values.
     */
    public int pointValid = 0;
    public int pointInvalid = 0;
    public int pointToTicket = 0;
    public int sharePoint = 0;
    public int showVipBind = 0;
    public int isIos = 0;
    public int popupSwitch = 0;

    /**
     * Strings start as "" rather than null, so unset fields are saved as empty strings and
     * overwrite older stored values.
     */
    public String popupConfig = "";
    public String ticketGift = "";
    public String eventRightUrl = "";
    /**
     * Stored under "event_right_url2", next to event_right_url.
     */
    public String eventRightUrl2 = "";
    public String eventRightIcon = "";
    public String eventRightTitle = "";

    public String eventLeftUrl = "";
    public String eventLeftIcon = "";
    public String eventLeftTitle = "";
    /**
     * Stored under "event_left_icon_pressed" beside the plain left icon.
     */
    public String eventLeftIconPressed = "";

    public String eventModelUrl = "";
    public String eventModelIcon = "";
    public String eventModelTitle = "";

    public String mapModelIcon = "";
    public String mapModelUrl = "";
    public String mapModelTitle = "";

    public String barcodeModelIcon = "";
    public String barcodeModelUrl = "";
    public String barcodeModelTitle = "";

    public String adScratchBackground = "";
    public String adScratchCover = "";

    /**
     * Despite its name this is text, not a boolean; it is stored and printed as given, with no
     * parsing here.
     */
    public String  isAutoRedeemTicket = "";
    public String holidayRightIcon = "";
    public String holidayOpenUrl = "";
    /**
     * Stored under "envelope_animation_position_end" as a string.
     */
    public String envelopeAnimationPositionEnd = "";

    /**
     * Stored keys are snake_case and differ from field names. The map and event fields are
     * stored as "*_modal_*" and the barcode fields as "barcode_model_*"; code reading them must use
     * exactly these keys. Ints are stored as ints and all other fields as strings, including
     * isAutoRedeemTicket. Each field is written with its own call, so the whole set is never
     * written as one unit. Renaming a key here leaves the value stored under the old key
     * untouched.
     */
    public static void saveConfig(Context context, InvoiceConfig invoiceConfigTerm) {
        // Every call names the same "inv_config" group; only the key differs. So reading one value
        // back needs both the group and the exact key below.
        PreferenceHelper.putIntPref(context, "inv_config", "point_valid", invoiceConfigTerm.pointValid);
        PreferenceHelper.putIntPref(context, "inv_config", "point_invalid", invoiceConfigTerm.pointInvalid);
        PreferenceHelper.putIntPref(context, "inv_config", "point_to_ticket", invoiceConfigTerm.pointToTicket);
        PreferenceHelper.putIntPref(context, "inv_config", "share_point", invoiceConfigTerm.sharePoint);
        PreferenceHelper.putIntPref(context, "inv_config", "show_vip_bind", invoiceConfigTerm.showVipBind);
        PreferenceHelper.putIntPref(context, "inv_config", "is_ios", invoiceConfigTerm.isIos);
        PreferenceHelper.putIntPref(context, "inv_config", "popup_switch", invoiceConfigTerm.popupSwitch);
        // From here on every value goes through putStringPref, so the int fields above are the
        // only ones stored as ints.
        PreferenceHelper.putStringPref(context, "inv_config", "popup_config", invoiceConfigTerm.popupConfig);
        PreferenceHelper.putStringPref(context, "inv_config", "ticket_gift", invoiceConfigTerm.ticketGift);
        PreferenceHelper.putStringPref(context, "inv_config", "event_right_url", invoiceConfigTerm.eventRightUrl);
        PreferenceHelper.putStringPref(context, "inv_config", "event_right_url2", invoiceConfigTerm.eventRightUrl2);
        PreferenceHelper.putStringPref(context, "inv_config", "event_right_icon", invoiceConfigTerm.eventRightIcon);
        PreferenceHelper.putStringPref(context, "inv_config", "event_right_title", invoiceConfigTerm.eventRightTitle);
        PreferenceHelper.putStringPref(context, "inv_config", "event_left_url", invoiceConfigTerm.eventLeftUrl);
        PreferenceHelper.putStringPref(context, "inv_config", "event_left_icon", invoiceConfigTerm.eventLeftIcon);
        PreferenceHelper.putStringPref(context, "inv_config", "event_left_title", invoiceConfigTerm.eventLeftTitle);
        PreferenceHelper.putStringPref(context, "inv_config", "event_left_icon_pressed", invoiceConfigTerm.eventLeftIconPressed);
        // The event "model" fields are written under "event_modal_*" keys.
        PreferenceHelper.putStringPref(context, "inv_config", "event_modal_url", invoiceConfigTerm.eventModelUrl);
        PreferenceHelper.putStringPref(context, "inv_config", "event_modal_icon", invoiceConfigTerm.eventModelIcon);
        PreferenceHelper.putStringPref(context, "inv_config", "event_modal_title", invoiceConfigTerm.eventModelTitle);
        // The map group likewise goes to "map_modal_*" keys.
        PreferenceHelper.putStringPref(context, "inv_config", "map_modal_url", invoiceConfigTerm.mapModelUrl);
        PreferenceHelper.putStringPref(context, "inv_config", "map_modal_icon", invoiceConfigTerm.mapModelIcon);
        PreferenceHelper.putStringPref(context, "inv_config", "map_modal_title", invoiceConfigTerm.mapModelTitle);
        // The barcode group keeps "model" in its keys, unlike the event and map groups above.
        PreferenceHelper.putStringPref(context, "inv_config", "barcode_model_url", invoiceConfigTerm.barcodeModelUrl);
        PreferenceHelper.putStringPref(context, "inv_config", "barcode_model_icon", invoiceConfigTerm.barcodeModelIcon);
        PreferenceHelper.putStringPref(context, "inv_config", "barcode_model_title", invoiceConfigTerm.barcodeModelTitle);
        PreferenceHelper.putStringPref(context, "inv_config", "ad_scratch_background", invoiceConfigTerm.adScratchBackground);
        PreferenceHelper.putStringPref(context, "inv_config", "ad_scratch_cover", invoiceConfigTerm.adScratchCover);
        // Written as whatever text the field holds.
        PreferenceHelper.putStringPref(context, "inv_config", "is_auto_redeem_ticket", invoiceConfigTerm.isAutoRedeemTicket);
        PreferenceHelper.putStringPref(context, "inv_config", "holiday_right_icon", invoiceConfigTerm.holidayRightIcon);
        PreferenceHelper.putStringPref(context, "inv_config", "holiday_open_url", invoiceConfigTerm.holidayOpenUrl);
        // Last write. Earlier keys are already stored if anything stops part way, since each put
        // is separate.
        PreferenceHelper.putStringPref(context, "inv_config", "envelope_animation_position_end", invoiceConfigTerm.envelopeAnimationPositionEnd);
    }

    /**
     * Only for logging. Its labels do not always match the stored keys (the map group uses model
     * and modal the other way round), so they cannot be used to look values up.
     */
    @Override
    public String toString() {
        // The output begins with "InvoiceConfigTerm{, " because the first pair carries its own
        // leading separator. Strings are wrapped in single quotes with no escaping, so a quote
        // inside a value is printed as is.
        return "InvoiceConfigTerm{" +
                ", point_valid=" + pointValid +
                ", point_invalid=" + pointInvalid +
                ", point_to_ticket=" + pointToTicket +
                ", share_point=" + sharePoint +
                ", show_vip_bind=" + showVipBind +
                ", is_ios=" + isIos +
                ", popup_switch=" + popupSwitch +
                ", popup_config='" + popupConfig + '\'' +
                ", ticket_gift='" + ticketGift + '\'' +
                ", event_right_url='" + eventRightUrl + '\'' +
                ", event_right_url2='" + eventRightUrl2 + '\'' +
                ", event_right_icon='" + eventRightIcon + '\'' +
                ", event_right_title='" + eventRightTitle + '\'' +
                ", event_left_url='" + eventLeftUrl + '\'' +
                ", event_left_icon='" + eventLeftIcon + '\'' +
                ", event_left_icon_pressed='" + eventLeftIconPressed + '\'' +
                ", event_left_title='" + eventLeftTitle + '\'' +
                ", event_modal_icon='" + eventModelIcon + '\'' +
                ", event_modal_url='" + eventModelUrl + '\'' +
                ", event_modal_title='" + eventModelTitle + '\'' +
                ", map_model_icon='" + mapModelIcon + '\'' +
                ", map_model_url='" + mapModelUrl + '\'' +
                ", map_model_title='" + mapModelTitle + '\'' +
                ", barcode_model_icon='" + barcodeModelIcon + '\'' +
                ", barcode_model_url='" + barcodeModelUrl + '\'' +
                ", barcode_model_title='" + barcodeModelTitle + '\'' +
                ", ad_scratch_background='" + adScratchBackground + '\'' +
                ", ad_scratch_cover='" + adScratchCover + '\'' +
                ", is_auto_redeem_ticket='" + isAutoRedeemTicket + '\'' +
                ", holiday_right_icon='" + holidayRightIcon + '\'' +
                ", holiday_open_url='" + holidayOpenUrl + '\'' +
                ", envelope_animation_position_end='" + envelopeAnimationPositionEnd + '\'' +
                '}';
    }
}

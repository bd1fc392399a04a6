/*
 * Describes one invoice carrier for display, holding its type code, name, id, invoice count and
 * aggregation flag. setCarrierType turns the type code into the rest of the presentation in one
 * step: a view type id, a display label and a pair of small and large cover drawables, which
 * getCarrierCoverResId later returns. The credit card branch of that step reads the name and id,
 * so callers must set those before the type. The class is Serializable, so instances can be
 * written through Java serialization.
 */
package money.com.cwinvoice.bean;

import java.io.Serializable;

import money.com.cwinvoice.R;
import money.com.cwinvoice.helper.CarrierHelper;

public class CarrierItem implements Serializable {

    /**
     * Starts at 0, the same value the first listed type code produces, so this field alone cannot
     * tell a fresh item from one of that type.
     */
    private int viewTypeId = 0;
    private String carrierType;
    private String carrierTypeDisplay;
    private String carrierName;
    private String carrierId;
    /**
     * Stays -1 until setInv_count is called, which keeps an unset count apart from a real count of
     * zero.
     */
    private int inv_count = -1;
    private boolean isAggregated = true;
    /**
     * Both covers stay 0 until setCarrierType picks them. The small one has only a private setter,
     * so the type switch is its only writer.
     */
    private int carrierCoverResId;
    private int carrierCoverBigResId;

    private void setCarrierCoverResId(int carrierCoverResId) {
        this.carrierCoverResId = carrierCoverResId;
    }

    /**
     * Returns the large cover when is_big is true and the small one otherwise; either may be 0 if
     * no type has been set.
     */
    public int getCarrierCoverResId(boolean is_big) {
        return is_big ? carrierCoverBigResId : carrierCoverResId;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public String getCarrierTypeDisplay() {
        return carrierTypeDisplay;
    }

    public int getInv_count() {
        return inv_count;
    }

    public int getViewTypeId() {
        return viewTypeId;
    }

    public boolean isAggregated() {
        return isAggregated;
    }

    public void setAggregated(boolean aggregated) {
        isAggregated = aggregated;
    }

    public void setCarrierCoverBigResId(int carrierCoverBigResId) {
        this.carrierCoverBigResId = carrierCoverBigResId;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    /**
     * Stores the code, then switches on it; a null code throws NullPointerException from the
     * switch after the field has already been assigned. Each known code maps to a fixed view id,
     * label and pair of drawables. Calling this again overwrites every derived value, except in
     * the credit card case noted below.
     */
    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;

        switch (carrierType) {
            case "3J0002":
                setViewTypeId(0);
                setCarrierTypeDisplay("手機條碼");
                setCarrierCoverResId(R.drawable.img_einvoice_vehicle);
                setCarrierCoverBigResId(R.drawable.img_einvoice_big);
                break;
            case "2G0001":
                setViewTypeId(1);
                setCarrierTypeDisplay("iCash2.0");
                setCarrierCoverResId(R.drawable.img_i_cash);
                setCarrierCoverBigResId(R.drawable.img_icash_big);
                break;
            case "1K0001":
                setViewTypeId(3);
                setCarrierTypeDisplay("悠遊卡");
                setCarrierCoverResId(R.drawable.img_easy_card);
                setCarrierCoverBigResId(R.drawable.img_easy_card_big);
                break;
            case "1H0001":
                setViewTypeId(4);
                setCarrierTypeDisplay("一卡通");
                setCarrierCoverResId(R.drawable.img_i_pass);
                setCarrierCoverBigResId(R.drawable.img_ipass_big);
                break;
            case "EK0002":
                setViewTypeId(5);
                setCarrierTypeDisplay("信用卡");
                // With no name set, the branch stops after the view id and label, leaving both
                // covers at whatever they held before, which is 0 on a fresh item.
                if (getCarrierName() == null) {
                    break;
                }
                // The card network is detected from the carrier id, so setCarrierId must run
                // before setCarrierType. Any result other than the three constants checked here
                // falls through to the generic card covers.
                CarrierHelper.CREDIT_CARD_TYPE ctype = CarrierHelper.detectCardType(getCarrierId());
                if (ctype == CarrierHelper.CREDIT_CARD_TYPE.VISA) {
                    setCarrierCoverResId(R.drawable.img_visa_default);
                    setCarrierCoverBigResId(R.drawable.img_visa_big);
                } else if (ctype == CarrierHelper.CREDIT_CARD_TYPE.MASTER) {
                    setCarrierCoverResId(R.drawable.img_master_card);
                    setCarrierCoverBigResId(R.drawable.img_master_big);
                } else if (ctype == CarrierHelper.CREDIT_CARD_TYPE.JCB) {
                    setCarrierCoverResId(R.drawable.img_jbc_card);
                    setCarrierCoverBigResId(R.drawable.img_jcb_big);
                } else {
                    setCarrierCoverResId(R.drawable.img_credit_card_default);
                    setCarrierCoverBigResId(R.drawable.img_credit_cards_big);
                }
                break;
            case "5G0001":
                setViewTypeId(6);
                setCarrierTypeDisplay("跨境電商載具");
                // This type uses one drawable for both sizes.
                setCarrierCoverBigResId(R.drawable.cbec_big);
                setCarrierCoverResId(R.drawable.cbec_big);
                break;
            case "ES0011":
                setViewTypeId(7);
                setCarrierTypeDisplay("會員載具");
                setCarrierCoverResId(R.drawable.img_shopee);
                setCarrierCoverBigResId(R.drawable.img_shopee_big);
                break;
            case "EJ0010":
                setViewTypeId(8);
                setCarrierTypeDisplay("會員載具");
                setCarrierCoverResId(R.drawable.img_pchome);
                setCarrierCoverBigResId(R.drawable.img_pchome_big);
                break;
            case "EG0150":
                setViewTypeId(9);
                setCarrierTypeDisplay("會員載具");
                setCarrierCoverResId(R.drawable.img_line);
                setCarrierCoverBigResId(R.drawable.img_line_big);
                break;
            case "ER0015":
                setViewTypeId(10);
                setCarrierTypeDisplay("會員載具");
                setCarrierCoverResId(R.drawable.img_momo);
                setCarrierCoverBigResId(R.drawable.img_momo_big);
                break;
            case "BG0001":
                setViewTypeId(11);
                setCarrierTypeDisplay("會員載具");
                setCarrierCoverResId(R.drawable.pxmarket);
                setCarrierCoverBigResId(R.drawable.pxmarket_big);
                break;
            // Any unlisted code lands here, so view id 100 marks a type this switch does not
            // recognise.
            default:
                setViewTypeId(100);
                setCarrierTypeDisplay("會員載具");
                setCarrierCoverResId(R.drawable.img_membership_default);
                setCarrierCoverBigResId(R.drawable.img_membership_big);
                break;
        }
    }

    public void setCarrierTypeDisplay(String carrierTypeDisplay) {
        this.carrierTypeDisplay = carrierTypeDisplay;
    }

    public void setInv_count(int inv_count) {
        this.inv_count = inv_count;
    }

    public void setViewTypeId(int viewTypeId) {
        this.viewTypeId = viewTypeId;
    }

    /**
     * Lists the stored strings, view id and count, but not the aggregation flag or the cover ids.
     */
    @Override
    public String toString() {
        return "{" +
                "viewTypeId=" + viewTypeId +
                ", carrierType='" + carrierType + '\'' +
                ", carrierTypeDisplay='" + carrierTypeDisplay + '\'' +
                ", carrierName='" + carrierName + '\'' +
                ", carrierId='" + carrierId + '\'' +
                ", inv_count=" + inv_count +
                '}';
    }
}

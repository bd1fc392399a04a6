/*
 * Hands the NFC card base class this card's carrier type code, display name and the aggregate
 * activity class to link to. onCreate adds nothing beyond the base setup.
 */
package money.com.cwinvoice.activity.aggregate;

import android.os.Bundle;

import app.ui.base.NfcCardActivity;

import money.com.cwinvoice.base.AbstractAggregateActivity;

public class NFCActivityIpass extends NfcCardActivity {
    @Override
    public String getCarrierType() {
        return "1H0001";
    }

    @Override
    public Class<? extends AbstractAggregateActivity> getAggregateActivityClass() {
        // The card's aggregation screen, the class whose screen the base class can move on to.
        return AggregateActivityIpass.class;
    }

    @Override
    public String getCarrierName() {
        return "歸戶一卡通載具";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

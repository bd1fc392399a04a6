package app.invoice2;

import android.content.Context;

import java.util.HashMap;

import money.com.cwinvoice.lib.invoice.EInvoiceHelper;

/**
 * Wraps one requestInvoiceList call so it can be handed to an executor or thread. Every argument is
 * captured at construction and passed through unchanged.
 */
public final class InvoiceSaveTask implements Runnable {
    public final EInvoiceHelper helper;
    public final HashMap params;
    public final Context context;
    public final String invoiceNo;
    public final StringBuilder builder;
    public final EInvoiceHelper.EInvoiceDataMode mode;
    public final EInvoiceHelper.SyncCallback listener;
    public final HashMap results;

    public InvoiceSaveTask(EInvoiceHelper helper, HashMap params, Context context, String invoiceNo, StringBuilder builder, EInvoiceHelper.EInvoiceDataMode mode, EInvoiceHelper.SyncCallback listener, HashMap results) {
        this.helper = helper;
        this.params = params;
        this.context = context;
        this.invoiceNo = invoiceNo;
        this.builder = builder;
        this.mode = mode;
        this.listener = listener;
        this.results = results;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The helper does all the work. Both maps and the builder are the caller's own objects.
        this.helper.requestInvoiceList(this.params, this.context, this.invoiceNo, this.builder, this.mode, this.listener, this.results);
    }
}

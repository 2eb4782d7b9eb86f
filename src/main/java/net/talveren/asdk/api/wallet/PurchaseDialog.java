/*
 * Wraps a purchase confirmation alert with purchase and cancel buttons; back cannot close it. At
 * show time, its text view is filled with each item's name, unit price and quantity, the order
 * total, the coin balance and a link to the payment terms page. The constructor builds the dialog
 * once with the caller's click handlers, so show can be called again with new items without
 * rebuilding it.
 */
package net.talveren.asdk.api.wallet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.Url;

final class PurchaseDialog {

    private TextView mTextView;
    /**
     * Package-visible so Purchase can send it along with dialog events.
     */
    Dialog mDialog;

    public PurchaseDialog(Context context, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        mTextView = new TextView(context);
        // Lets the terms link in the message open when tapped.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        initDialog(context, positive, negative);
    }

    private void initDialog(final Context context, final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative) {
        mDialog = new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(RR.string("gree_dialog_title_payment"))
        .setView(mTextView)
        .setPositiveButton(RR.string("gree_button_purchase"), positive)
        .setNegativeButton(android.R.string.cancel, negative)
        .setCancelable(false)
        .create();
    }

    /**
     * displays the dialog.
     *
     * @param items [In] PaymentItem array
     * @param balance [In] coin balance
     */
    public void show(PaymentItem[] items, long balance) {
        if(mDialog != null) {
            // The message is rebuilt from the arguments on every call.
            mTextView.setText(createHtml(mDialog.getContext(), items, balance));
            mDialog.show();
        }
    }

    /**
     * hides the dialog.
     */
    public void dismiss() {
        if(mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Unit prices and the total are cast to int, which drops any fraction; for example, a unit
     * price of 99.5 appears as 99. A null item array still shows a total of 0 and the balance.
     */
    private Spanned createHtml(Context context, PaymentItem[] items, long balance) {
        StringBuilder html=new StringBuilder();
        html.append("<html><body>");
        html.append("<br>");
        String unit = context.getString(RR.string("gree_payment_unit"));
        if(items != null) {
            String price = context.getString(RR.string("gree_payment_price"));
            String quantity = context.getString(RR.string("gree_payment_quantity"));

            for(PaymentItem item : items) {
                html.append(item.getItemName())
                .append("<br>")
                .append(price).append((int)item.getUnitPrice()).append(unit).append("<br>")
                .append(quantity).append(item.getQuantity()).append("<br>")
                ;
            }
        }
        html.append("<br>")
        .append(context.getString(RR.string("gree_payment_total")))
        .append((int)Purchase.getTotalAmmount(items)).append(unit).append("<br>")
        .append(context.getString(RR.string("gree_payment_balance")))
        .append(balance).append(unit).append("<br>")
        ;
        html.append("<br><a href=\"")
        .append(Url.getTosForPaymentUrl())
        .append("\">")
        .append(context.getString(RR.string("gree_payment_link")))
        .append("</a>");
        html.append("</body></html>");

        return Html.fromHtml(html.toString());
    }
}

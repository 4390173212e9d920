/*
 * Shows an alert asking the user to accept ads or, where a subclass allows it, to buy an
 * alternative. onCreateDialog inflates the banner layout, fills its message with the app name,
 * turns the policy text into a link, and wires the buttons to private handlers that record the
 * choice and call the abstract hooks. The adsAccepted flag is cleared when the dialog appears and
 * set by either button, so isConsentDialogShowing can ignore a dialog that is closing after a
 * choice. Cancelling finishes the whole task.
 */
package ads.consent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mimevel.ads.AdConsentIds;
import com.mimevel.ads.AdConsentStrings;
import com.mimevel.ads.AdViewIds;


import java.util.Locale;
import java.util.function.Supplier;

public abstract class AdConsentDialogFragment extends DialogFragment {

    private static final Logger LOG = LoggerFactory.getLogger("AdConsentDialogFragment");

    /**
     * Set by the accept and purchase handlers before the dialog closes, and read through
     * isConsentDialogShowing.
     */
    private boolean adsAccepted;

    private void setUpPolicyLink(View bannerView) {
        Context context = bannerView.getContext();
        Locale locale = getLocale(context);
        // Falls back to English when the configuration has no locale; the language code becomes
        // the hl query parameter of the policy page.
        String language = locale == null ? "en" : locale.getLanguage();

        TextView policyLinkView = bannerView.findViewById(AdConsentIds.policyLink);
        String privacyPolicyUrl = "https://policies.google.com/technologies/partner-sites?hl=" + language;
        // Make it a HTML link
        policyLinkView.setText(Html.fromHtml("<a href=\"" + privacyPolicyUrl + "\">" +
                policyLinkView.getText().toString().replaceAll("\n", "<br/>") +
                "</a>"));
        // Without LinkMovementMethod the link text would render, but taps on it would not open the
        // page.
        policyLinkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Android N and later keep a locale list whose first entry is the primary locale; older
        // versions expose a single field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }

    public static boolean isConsentDialogShowing(AppCompatActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment adConsentDialog = fragmentManager.findFragmentByTag("AdConsentDialog");
        // A fragment under the tag counts as showing unless it is this type and has recorded a
        // choice; for example, after Accept the closing fragment yields false, so a new dialog may
        // be shown.
        return adConsentDialog != null && (!(adConsentDialog instanceof AdConsentDialogFragment) || !((AdConsentDialogFragment) adConsentDialog).adsAccepted);
    }

    private void onAcceptClicked(CheckBox personalizedCheckbox, Activity activity, DialogInterface dialog, int which) {
        adsAccepted = true;
        boolean personalized = personalizedCheckbox.isChecked();
        LOG.info("Ads accepted; personalized: {}", personalized);
        onConsentAccepted(activity, personalized);
    }

    private void onPurchaseClicked(Activity activity, DialogInterface dialog, int which) {
        adsAccepted = true;
        LOG.info("Launching purchase flow");
        onPurchaseRequested(activity);
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        adsAccepted = false;
    }

    private void setUpMessage(View bannerView, String appName) {
        TextView messageView = bannerView.findViewById(AdConsentIds.message);
        String messageFormat = messageView.getText().toString();
        // The layout text is a format string whose placeholder receives appName, and Locale.US
        // keeps the formatting independent of the device locale.
        String message = String.format(Locale.US, messageFormat, appName);
        messageView.setText(message);
    }

    public static void showIfNeeded(AppCompatActivity activity, Supplier<AdConsentDialogFragment> factory) {
        if (isConsentDialogShowing(activity))
            return;

        AdConsentDialogFragment dialogFragment = factory.get();
        // showNow commits at once, so an immediate second call finds the tag and returns early.
        dialogFragment.showNow(activity.getSupportFragmentManager(), "AdConsentDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        String appName = getAppName(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View bannerView = inflater.inflate(AdViewIds.bannerLayout, null);
        setUpMessage(bannerView, appName);
        setUpPolicyLink(bannerView);

        boolean purchaseOptionAvailable = isPurchaseOptionAvailable(activity);
        // When the subclass rules out purchase, the purchase view is hidden and no negative button
        // is added.
        if (!purchaseOptionAvailable) {
            bannerView.findViewById(AdConsentIds.purchaseOption).setVisibility(View.GONE);
        }

        CheckBox personalizedCheckbox = bannerView.findViewById(AdConsentIds.acceptCheckbox);
        // Personalized ads are preselected, so accepting without unchecking the box passes true to
        // onConsentAccepted.
        personalizedCheckbox.setChecked(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(bannerView);
        builder.setPositiveButton(AdConsentStrings.acceptButton, (dialog, which) -> onAcceptClicked(personalizedCheckbox, activity, dialog, which));

        if (purchaseOptionAvailable) {
            builder.setNegativeButton(AdConsentStrings.purchaseButton, (dialog, which) -> onPurchaseClicked(activity, dialog, which));
        }

        Dialog dialog = builder.create();
        // Outside taps are ignored, but a back press still cancels the dialog and reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        // onDialogShown resets the flag each time the dialog appears, so a dialog shown again
        // counts as pending.
        dialog.setOnShowListener(this::onDialogShown);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Activity activity = requireActivity();
        // Cancelling closes this activity and every activity below it in the same task.
        activity.finishAffinity();
    }

    protected abstract String getAppName(Context context);

    protected abstract boolean isPurchaseOptionAvailable(Context context);

    protected abstract void onConsentAccepted(Context context, boolean isPersonalized);

    protected abstract void onPurchaseRequested(Activity activity);
}

/*
 * Builds the About dialog by putting the app name, the version name, a year range and a privacy
 * policy address into the about_text string resource, parsing the result as HTML and showing it in
 * an AlertDialog with one close button. Once the dialog is shown, its message view is made to
 * react to taps on links in that text.
 */
package calc.presenter;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.html.HtmlParser;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.DialogScreen;
import com.mimevel.util.AppInfo;
import com.mimevel.util.YearRangeFormatter;

public class AboutDialogFragment extends DialogScreen {
    @Override
    public Dialog createDialog() {
        Context context = getContext();
        String appName = getString(R.string.app_name);
        var startYear = 2019;
        // timestamp in milliseconds
        var referenceTimeMillis = 1650881166717L;
        String yearRange = YearRangeFormatter.formatYearRange(startYear, referenceTimeMillis);
        var privacyPolicyUrl = "https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID";
        Spanned text = HtmlParser.fromHtml(getString(R.string.about_text,
                appName, AppInfo.getVersionName(context), yearRange,
                privacyPolicyUrl));
        return new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(R.string.button_close, null)
                .create();
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        // This runs after the dialog is shown, when its standard message TextView can be found;
        // without LinkMovementMethod, the links in the parsed HTML would display but would not
        // respond to taps.
        var textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

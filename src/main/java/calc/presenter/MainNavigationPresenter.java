/*
 * Main menu screen: it binds the resume and new-game buttons, a one-time learn-rules tooltip and
 * the options menu. Most actions go to the injected Navigator, while the about item pushes a
 * screen through ScreenNavigator. The resume button is enabled only when unsolved games exist, and
 * with exactly one unsolved game it opens that game directly. The remove-ads entitlement decides
 * whether that menu item shows and starts its purchase.
 */
package calc.presenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.belrara.GameDatabase;
import app.belrara.PuzzleFilter;
import app.belrara.PuzzleSortOrder;

import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;

import app.settings.AppPreferences;

import app.tooltip.ArrowPaths;
import app.tooltip.ToolbarOverflowAnchor;
import app.tooltip.Tooltip;

import ads.consent.AdConsentManager;

import calc.app.Navigator;

import com.mimevel.billing.EntitlementLiveData;
import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.OptionsMenuListener;
import com.mimevel.mvp.screen.ScreenNavigator;

import inject.Inject;
import inject.Named;

public class MainNavigationPresenter extends MvpPresenter implements OptionsMenuListener
{
    private static final Logger LOG = LoggerFactory.getLogger("MainNavigationPresenter");

    @Inject
    private ScreenNavigator navigator;
    @Inject
    private AppPreferences dialogs;
    @Inject
    private AdConsentManager settings;
    /**
     * Ad-free entitlement; its current value is read again in each menu prepare and each item
     * selection.
     */
    @Inject @Named("adFree")
    private EntitlementLiveData billing;
    @Inject
    private Navigator app;

  /**
   * Clears the preference whatever the listener passes, so the tooltip appears only once; when it
   * passes true and the screen is still attached, the overflow menu is opened.
   */
  private void onTooltipDismissed(AppPreferences dialogs, boolean d) {
    dialogs.setShowTooltipLearnRules(false);
    if (d && isAttached()) {
      getActivity().openOptionsMenu();
    }
  }

    private void showRulesTooltip(ViewBinder binder) {
        // Local copy, captured by the dismiss listener below.
        final var dialogs = this.dialogs;
        // Returns without a tooltip once the preference has been cleared.
        if (!dialogs.isShowTooltipLearnRules()) return;

        var toolbar = (Toolbar) binder.findView(R.id.toolbar);

        // The arrow points at the toolbar's overflow button.
        var pathProvider = ToolbarOverflowAnchor.overflowButtonProvider(toolbar);

        var tooltip = Tooltip.create((ViewGroup) binder.findView(R.id.screen))
                .withAnchor(pathProvider)
                .withArrow(ArrowPaths.createDefaultArrow(19f))
                .withText(R.string.tooltip_learn_rules)
                .withDismissListener(d -> onTooltipDismissed(dialogs, d))
                .build();

        tooltip.show();
    }

  private void openResumeGame() {
    LOG.info("Opening resume game screen...");
      var db  = GameDatabase.getInstance(getContext());
      // Counted again at click time, so the count may differ from the one that enabled the button.
      var count = db.countUnsolved();

      // With exactly one unsolved game, opens the first in-progress game of the date-sorted query;
      // any other count opens the resume-game list.
      if(count == 1) {
          var state = db.newUnfilteredQuery()
                  .filterReset(PuzzleFilter.IN_PROGRESS)
                  .sortBy(PuzzleSortOrder.DATE)
                  .first();

          app.openGame(state.getUri());
      } else {
          app.openResumeGame();
      }

  }

  private void openSettings() {
    LOG.info("Opening settings screen...");
    app.openSettings();
  }

  private void showAbout() {
    // The about item shows a ResumeGameScreen through the screen navigator.
    navigator.show(new ResumeGameScreen());
  }

    private void openHowToPlay() {
        LOG.info("Opening how-to-play screen...");
        app.openHowToPlay();
    }

    private void openGameRules() {
        LOG.info("Opening game rules screen...");
        app.openGameRules();
    }

    private void openNewGame() {
    LOG.info("Opening new game screen...");
    app.openNewGame();
  }

    @Override
    protected void onBindView(ViewBinder binder, Bundle state) {
        // Clears the action bar title for this screen.
        getActivity().getSupportActionBar().setTitle("");

        var resumeGame = (Button) binder.setRunnable(
                R.id.buttonResumeGame, this::openResumeGame);

        // Counted once per bind; the enabled state changes only when the view is bound again.
        var unsolvedCount = GameDatabase.getInstance(getContext()).countUnsolved();
        resumeGame.setEnabled(unsolvedCount > 0);

        binder.setRunnable(R.id.buttonNewGame, this::openNewGame);

        showRulesTooltip(binder);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        var handled = true;
        // Read on every selection, but used only by the remove-ads case.
        var billingData = billing.currentEntitlement();

        switch (item.getItemId()) {
            case R.id.menu_settings:
                openSettings();
                break;

            case R.id.menu_about:
                showAbout();
                break;

            case R.id.menu_how_to_play:
                openHowToPlay();
                break;

            case R.id.menu_game_rules:
                openGameRules();
                break;

            case R.id.menu_remove_ads:
                billingData.purchase(getActivity());
                break;

            // Reported as handled with no action. onPrepareOptionsMenu always hides this item.
            case R.id.menu_consume_purchases:
                break;

            default:
                handled = false;
        }

        // Returning false leaves unknown items to other handlers.
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
      inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        var removeAds = menu.findItem(R.id.menu_remove_ads);

        // Returns before touching other items if the menu has no remove-ads entry.
        if (removeAds == null) return;
      var billingData = billing.currentEntitlement();

        removeAds.setVisible(billingData.canPurchase());
        menu.findItem(R.id.menu_consume_purchases).setVisible(false);
        // The about title is built by formatting menu_about with the app name.
        menu.findItem(R.id.menu_about).setTitle(getAboutTitle());
    }

  private String getAboutTitle()
  {
    return getString(R.string.menu_about, getText(R.string.app_name));
  }
}

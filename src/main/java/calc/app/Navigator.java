/*
 * Drives screen navigation by pushing and popping presenters on the inherited flowManager, and
 * routes most closes through an interstitial ad. The congrats screen also runs an in-app review:
 * openCongrats asks the ReviewManager for a ReviewInfo, and closeCongrats launches the review flow
 * if one arrived, then closes with an ad once it finishes. The reviewManager is built in onCreate,
 * so openCongrats and closeCongrats need onCreate to have run first. Back presses pop hint screens
 * directly and send every other screen through the ad close.
 */
package calc.app;

import calc.presenter.CongratsScreen;
import calc.presenter.GameScreen;
import calc.presenter.NewGameScreen;
import calc.presenter.RecyclerScreen;
import calc.presenter.ShowHintPresenter;
import calc.presenter.UsageGuideScreen;
import calc.presenter.UsagePagerScreen;

import app.belrara.PuzzleUri;

import com.mimevel.ads.AdController;
import com.mimevel.ads.AdScreens;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mvp.ContainerState;

import app.navigation.ParcelUtil;

import app.settings.AppPreferences;

public class Navigator extends ContainerState implements AppNavigator {
  private static final Logger LOG = LoggerFactory.getLogger("Navigator");

  @Inject private AdController adController;
  @Inject private MainActivity activity;
  @Inject private AppPreferences styleChooser;

  private ReviewManager reviewManager;
  /**
   * Result of the latest review request; null until that request succeeds, and cleared again by
   * each openCongrats.
   */
  private ReviewInfo reviewInfo;

  Navigator() {}

  private void onReviewInfo(ReviewInfo reviewInfo) {
    this.reviewInfo = reviewInfo;
  }

  /**
   * addOnCompleteListener fires whether the review flow succeeded or failed, so congrats always
   * closes either way.
   */
  private void onReviewFlowDone(Task<Void> task) {
    closeWithAd();
  }

  /**
   * Plays the back sound, then lets AdScreens show an interstitial and go back on flowManager.
   */
  private void closeWithAd() {
    FeedbackSounds.playBackNavigation();
    AdScreens.openInterstitialThenBack(flowManager, adController);
  }

  public void showHint(PuzzleUri uri) {
    LOG.debug("showHint(puzzleUri={})", uri);
    flowManager.push(new ShowHintPresenter(uri));
  }

  public void showInterstitial() {
    AdScreens.openInterstitial(flowManager, adController);
  }

  @Override
  protected void onCreate() {
    reviewManager = ReviewManagerFactory.create(activity);
  }

  @Override
  protected boolean handleBackward(ParcelUtil firstScreen) {
    LOG.debug("onBackPressed({})", firstScreen);

    // Returning false leaves the back press to the caller when there is nothing to pop.
    if (!flowManager.canPop()) {
      return false;
    }

    if (firstScreen instanceof ShowHintPresenter) {
      // One screen pops from the back stack
      flowManager.pop();
    } else {
      closeWithAd();
    }

    return true;
  }

  public void closeStylePicker(boolean styleChanged) {
    LOG.debug("closeChoosePuzzleStyle(changed={})", styleChanged);

    styleChooser.setShowChoosePuzzleStyle(false);
    // Pops before any recreation, so the picker is already off the stack when the activity is
    // rebuilt.
    flowManager.pop();

    if (styleChanged) {
      activity.recreateActivity();
    }
  }

  public void closeCongrats() {
    LOG.info("closeCongrats()");

    // Read once into a local so the null check and the launch use the same value.
    ReviewInfo info = this.reviewInfo;
    if (info != null) {
      FeedbackSounds.stop();

      LOG.debug("Attempting to launch review flow");
      reviewManager.launchReviewFlow(activity, info).addOnCompleteListener(this::onReviewFlowDone);
    } else {
      closeWithAd();
    }
  }

  public void closeGame() {
    LOG.info("closeGame()");
    closeWithAd();
  }

  public void closeHint() {
    LOG.info("closeHint()");
    flowManager.pop();
  }

  public void onResumeGameListEmpty() {
    LOG.info("onResumeGameListEmpty()");
    flowManager.pop();
  }

  public void openCongrats(PuzzleUri puzzleUri) {
    LOG.debug("openCongrats(uri={})", puzzleUri);

    // Cleared first so a ReviewInfo from an earlier congrats is never reused; if the new request
    // fails or hasn't returned by close, closeCongrats falls back to closeWithAd.
    reviewInfo = null;
    reviewManager.requestReviewFlow().addOnSuccessListener(this::onReviewInfo);

    CongratsScreen screen = new CongratsScreen(puzzleUri);
    AdScreens.openInterstitialThenReplace(flowManager, adController, screen);
  }

  public void openGame(PuzzleUri puzzleUri) {
    LOG.debug("openGame(uri={})", puzzleUri);

    flowManager.push(new GameScreen(puzzleUri));
  }

  public void openGameRules() {
    LOG.info("openGameRules()");
    flowManager.push(new UsagePagerScreen());
  }

  public void openHowToPlay() {
    LOG.info("openHowToPlay()");
    flowManager.push(new UsageGuideScreen());
  }

  public void openNewGame() {
    LOG.info("openNewGame()");

    // Pushed on top of the main menu, which Back and Up return to.
    flowManager.push(new NewGameScreen(PuzzleUri.ofBase("")));
  }

  public void openResumeGame() {
    LOG.info("openResumeGame()");
    flowManager.push(new RecyclerScreen());
  }

  public void openSettings() {
    LOG.info("openSettings()");
    activity.openSettings();
  }
}

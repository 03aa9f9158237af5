package com.ralrolor.mobihelp;

/**
 * The app's helpdesk account and the SDK's settings, as InitializeRequest sends them.
 */
public class MobihelpConfig {

  /**
   * Address of the helpdesk; system property mobihelp.helpdesk, and assignable.
   */
  public static String HELPDESK_URL = System.getProperty("mobihelp.helpdesk",
      "http://localhost:8766/");

  private String domain;
  private String appId;
  private String appSecret;
  private FeedbackType feedbackType = FeedbackType.NAME_AND_EMAIL_REQUIRED;
  private boolean prefetchSolutions = true;
  private boolean autoReplyEnabled = true;
  private int launchCountForReviewPrompt = -1;
  private String appStoreReviewUrl;
  /**
   * Off by default, unlike solution prefetch and auto-reply, which start on.
   */
  private boolean enhancedPrivacyModeEnabled = false;

  /**
   * Only the domain, app id and secret come from the caller. Every other setting here keeps the
   * default declared above.
   */
  public MobihelpConfig(final String domain, final String appId,
      final String appSecret) {
    this.domain = domain;
    this.appId = appId;
    this.appSecret = appSecret;
  }

  public String getDomain() {
    return domain;
  }

  public String getAppId() {
    return appId;
  }

  public String getAppSecret() {
    return appSecret;
  }

  public FeedbackType getFeedbackType() {
    return feedbackType;
  }

  public boolean getPrefetchSolutions() {
    return prefetchSolutions;
  }

  public boolean isAutoReplyEnabled() {
    return autoReplyEnabled;
  }

  public int getLaunchCountForReviewPrompt() {
    return launchCountForReviewPrompt;
  }

  public String getAppStoreReviewUrl() {
    return appStoreReviewUrl;
  }

  public boolean isEnhancedPrivacyModeEnabled() {
    return enhancedPrivacyModeEnabled;
  }
}

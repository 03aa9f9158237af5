package com.ralrolor.mobihelp;

/**
 * Which of the requester's name and e-mail the feedback form asks for.
 */
public enum FeedbackType {
  /**
   * MobihelpConfig defaults to NAME_AND_EMAIL_REQUIRED.
   */
  NAME_AND_EMAIL_REQUIRED, NAME_REQUIRED, ANONYMOUS
}

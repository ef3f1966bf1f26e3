/*
 * Maps the ordinals of ChatEvent and ContactStatus constants to small case numbers, so a switch
 * can branch on an int looked up in an array. Any constant not listed keeps the array default of
 * 0. Each assignment catches NoSuchFieldError, so when a constant is absent at run time only its
 * entry is skipped and the rest still load.
 */
package kz.prirodor.messenger.ui.activities;

import kz.prirodor.messenger.model.ChatEvent;
import kz.prirodor.messenger.model.ContactStatus;

class EnumSwitchMaps {
  /**
   * One slot per ChatEvent constant; the slot at MESSAGE_DELETED's ordinal holds 2, and any other
   * unlisted constant reads 0.
   */
  static final int[] CHAT_EVENT_CASES = new int[ChatEvent.values().length];
  static final int[] CONTACT_STATUS_CASES;

  static {
    try {
      CHAT_EVENT_CASES[ChatEvent.MESSAGE_APPENDED.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      CHAT_EVENT_CASES[ChatEvent.MESSAGE_DELETED.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    // Sized from ContactStatus.values() when the class loads, so it always matches the enum in use.
    CONTACT_STATUS_CASES = new int[ContactStatus.values().length];
    try {
      CONTACT_STATUS_CASES[ContactStatus.STATUS_REMOVED_ON_REMOTE_SIDE.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      CONTACT_STATUS_CASES[ContactStatus.STATUS_INITIALIZING.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    try {
      CONTACT_STATUS_CASES[ContactStatus.STATUS_BLOCKED.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {
    }
    try {
      CONTACT_STATUS_CASES[ContactStatus.STATUS_DISABLED.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {
    }
  }
}

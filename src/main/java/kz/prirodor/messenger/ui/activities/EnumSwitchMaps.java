package kz.prirodor.messenger.ui.activities;

import kz.prirodor.messenger.model.ChatEvent;
import kz.prirodor.messenger.model.ContactStatus;

/**
 * Maps enum ordinals to small case numbers, starting at 1.
 */
class EnumSwitchMaps {
  /**
   * Slots for constants not assigned below stay 0.
   */
  static final int[] $SwitchMap$kz$imct$messenger$model$ChatEventType = new int[ChatEvent.values().length];
  static final int[] $SwitchMap$kz$imct$messenger$model$ChatStatus;

  static {
    // Each assignment is guarded on its own. A constant absent from the enum at run time leaves
    // its slot 0 instead of failing class initialisation.
    try {
      $SwitchMap$kz$imct$messenger$model$ChatEventType[ChatEvent.MESSAGE_APPENDED.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatEventType[ChatEvent.MESSAGE_DELETED.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    // Sized from ContactStatus.values() when the class loads, so it always matches the enum in use.
    $SwitchMap$kz$imct$messenger$model$ChatStatus = new int[ContactStatus.values().length];
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ContactStatus.STATUS_REMOVED_ON_REMOTE_SIDE.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ContactStatus.STATUS_INITIALIZING.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ContactStatus.STATUS_BLOCKED.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ContactStatus.STATUS_DISABLED.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {
    }
  }
}

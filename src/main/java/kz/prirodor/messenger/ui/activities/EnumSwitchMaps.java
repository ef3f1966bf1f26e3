package kz.prirodor.messenger.ui.activities;

import kz.prirodor.messenger.model.ChatEventType;
import kz.prirodor.messenger.model.ChatStatus;

/**
 * Maps enum ordinals to small case numbers, starting at 1.
 */
class EnumSwitchMaps {
  /**
   * Slots for constants not assigned below stay 0.
   */
  static final int[] $SwitchMap$kz$imct$messenger$model$ChatEventType = new int[ChatEventType.values().length];
  static final int[] $SwitchMap$kz$imct$messenger$model$ChatStatus;

  static {
    // Each assignment is guarded on its own. A constant absent from the enum at run time leaves
    // its slot 0 instead of failing class initialisation.
    try {
      $SwitchMap$kz$imct$messenger$model$ChatEventType[ChatEventType.MESSAGE_APPENDED.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatEventType[ChatEventType.MESSAGE_DELETED.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    // Sized from ChatStatus.values() when the class loads, so it always matches the enum in use.
    $SwitchMap$kz$imct$messenger$model$ChatStatus = new int[ChatStatus.values().length];
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ChatStatus.STATUS_REMOVED_ON_REMOTE_SIDE.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ChatStatus.STATUS_INITIALIZING.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ChatStatus.STATUS_BLOCKED.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$kz$imct$messenger$model$ChatStatus[ChatStatus.STATUS_DISABLED.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {
    }
  }
}

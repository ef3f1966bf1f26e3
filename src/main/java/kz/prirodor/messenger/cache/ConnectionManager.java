/*
 * Process-wide singleton that owns the long-lived XmppConnection. It opens one only while the
 * account is logged in, a network is up and the mode is ENABLED, and it schedules the close when
 * the mode is switched off. Outgoing packets become SendTask runnables on the send handler and go
 * only over a link that is already connected. sendMessageOnNewConnection instead opens a separate
 * throwaway connection for one packet. As XmppCallback, it routes incoming packets by command to
 * the message, chat and presence handlers; after a drop it clears the field and schedules a
 * CheckConnectionTask retry.
 */
package kz.prirodor.messenger.cache;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.util.Timer;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.listeners.XmppCallback;
import kz.prirodor.messenger.xml.ConnectionState;
import kz.prirodor.messenger.xml.XmppConnection;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.media.TlsKeyMaterial;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.services.ClientMainService;
import kz.prirodor.messenger.xml.packet.Packet;

public class ConnectionManager
  implements XmppCallback
{
  /**
   * Volatile so the double-checked locking in getInstance never hands out a half-built manager.
   */
  private static volatile ConnectionManager instance = null;
  /**
   * Stays null if the PowerManager lookup in the constructor fails; getWakeLock hands it out as
   * is.
   */
  private PowerManager.WakeLock wakeLock = null;
  /**
   * Package-private so SendTask can read it from the send handler. Null means there is no live
   * connection, and connect builds one only while it is null.
   */
  XmppConnection connection = null;
  /**
   * Non-null only while a delayed disconnect is pending.
   */
  private Timer disconnectTimer = null;
  /**
   * Starts DISABLED, so nothing connects until setEnabled(true) is called.
   */
  private ConnectionMode mode = ConnectionMode.DISABLED;

  private ConnectionManager()
  {
    this.mode = ConnectionMode.DISABLED;
    TlsKeyMaterial.initialize();
    try {
      PowerManager powerManager = (PowerManager)SalemApplication.appContext.getSystemService(Context.POWER_SERVICE);
      // PARTIAL_WAKE_LOCK keeps only the CPU awake. It is not reference-counted,
      // so one release() frees it however many acquire() calls came before.
      this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
      this.wakeLock.setReferenceCounted(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The unsynchronized read is the fast path once the instance exists. The second read inside the
   * lock stops two threads from each building a manager.
   */
  public static ConnectionManager getInstance() {
    ConnectionManager manager = instance;
    if (manager == null)
    {
      synchronized (ConnectionManager.class) {
        manager = instance;
        if (manager == null) {
          manager = new ConnectionManager();
          instance = manager;
        }
      }
    }
    return manager;
  }

  /**
   * Returns true if the active network is connected, connecting or merely available. Otherwise it
   * returns true if the mobile or Wi-Fi network is connected or connecting. An exception during
   * the lookup leaves the result true.
   */
  public static boolean isNetworkAvailable() {
    boolean available = true;
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager)SalemApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if ((networkInfo != null) && ((networkInfo.isConnectedOrConnecting()) || (networkInfo.isAvailable()))) {
        return available;
      }
      // Per-type fallback checks, reached when there is no active network or the active one is
      // down.
      networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()))
        return available;
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
        return available;
      }
      available = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return available;
  }

  /**
   * Does nothing while a connection object exists, so repeated triggers during connecting never
   * stack connections.
   */
  private void connect()
  {
    if (this.connection == null) {
      this.connection = new XmppConnection();
      this.connection.setCallback(this);
      UiHandler.connectHandler.post(this.connection);
    }
  }

  /**
   * cancel stops the pending task, purge drops it from the queue, and nulling the field marks that
   * nothing is pending.
   */
  private void cancelDisconnect() {
    if (this.disconnectTimer != null) {
      this.disconnectTimer.cancel();
      this.disconnectTimer.purge();
      this.disconnectTimer = null;
    }
  }

  // Drops the connection three minutes after the mode was switched off.
  private void scheduleDisconnect() {
    cancelDisconnect();
    this.disconnectTimer = new Timer();
    this.disconnectTimer.schedule(new DisconnectTimerTask(this), 180000L);
  }

  /**
   * Package-private so DisconnectTimerTask can call it from the Timer thread.
   */
  final void disconnect() {
    if (this.connection != null) {
      this.connection.close();
      this.connection = null;
    }
  }

  @Override
  public void onConnected()
  {
    // Runs after each connect or reconnect: contacts are resynced, groups refreshed and room
    // messages reloaded, then the service is told the app is online. syncServerContacts can hold
    // this callback while a phone scan runs.
    ContactsManager.getInstance().syncServerContacts();
    ChatManager.getInstance().refreshGroups();
    MessageHandler.refreshRoomMessages(null);
    Intent intent = new Intent(SalemApplication.appContext, ClientMainService.class);
    intent.setAction("action_online");
    SalemApplication.appContext.startService(intent);
  }

  public void connectDelayed(int delay)
  {
    // The current connection is closed first, so the delayed task builds a fresh one. Even with
    // delay 0 the retry goes through the handler queue.
    disconnect();
    UiHandler.delayedHandler.postDelayed(new CheckConnectionTask(this), delay);
  }

  @Override
  public void onMessage(Packet packet)
  {
    // Packets whose command is none of message, room, secured or presence are ignored.
    if (packet.isCommandFrom("message"))
      MessageHandler.handleIncoming(packet);
    else if ((packet.isCommandFrom("room")) || (packet.isCommandFrom("secured")))
      ChatManager.handleEvent(packet);
    else if (packet.isCommandFrom("presence"))
      PresenceManager.handlePresence(packet);
  }

  public void sendMessage(Packet packet, RequestCallback callback)
  {
    // The send happens later on the send handler. If no connection is up at that moment, SendTask
    // fails the callback instead of holding the packet.
    UiHandler.sendHandler.post(new SendTask(this, packet, callback));
  }

  @Override
  public void onStateChanged(ConnectionState state)
  {
    // Clearing the field lets the next connectIfEnabled build a fresh connection; a dropped one
    // is retried after 3 s through CheckConnectionTask.
    if ((state == ConnectionState.DISCONNECTED) && (this.connection != null)) {
      this.connection.clearCallback();
      this.connection = null;
      connectDelayed(3000);
    }
  }

  /**
   * Only a real change of mode acts. Enabling cancels a pending disconnect and connects now.
   * Disabling keeps the link open and only schedules the delayed drop. Passing the current value
   * again does nothing.
   */
  public void setEnabled(boolean enabled) {
    if (enabled) {
      if (this.mode != ConnectionMode.ENABLED) {
        this.mode = ConnectionMode.ENABLED;
        cancelDisconnect();
        connectIfEnabled();
      }
    } else if (this.mode != ConnectionMode.DISABLED) {
      this.mode = ConnectionMode.DISABLED;
      scheduleDisconnect();
    }
  }

  @Override
  public void onConnectionLost() {
    Account.getInstance().logout();
    UiNotifier.notifyChanged();
  }

  public void sendMessageNoCallback(Packet packet) {
    sendMessage(packet, null);
  }

  /**
   * The new connection never becomes this.connection. The one-element array is shared by both
   * listeners: SendResponseListener marks the packet answered, and SendConnectionListener checks
   * the mark on disconnect to decide whether to report a failure.
   */
  public void sendMessageOnNewConnection(Packet packet, RequestCallback callback)
  {
    boolean[] sent = new boolean[1];
    sent[0] = false;
    XmppConnection newConnection = new XmppConnection();
    newConnection.setCallback(new SendConnectionListener(this, newConnection, packet, sent, callback));
    UiHandler.connectHandler.post(newConnection);
  }

  /**
   * False while no connection object exists, including while a reconnect is pending.
   */
  public boolean isConnected() {
    boolean connected = false;
    if (this.connection != null)
      connected = this.connection.isConnected();
    return connected;
  }

  public PowerManager.WakeLock getWakeLock() {
    return this.wakeLock;
  }

  public void connectIfEnabled()
  {
    // Called by CheckConnectionTask and setEnabled. If any check fails, nothing is scheduled, so a
    // later trigger has to call again.
    if ((Account.getInstance().isLoggedIn()) && (isNetworkAvailable()) && (this.mode != ConnectionMode.DISABLED))
      connect();
  }

  public void reconnectIfConnected()
  {
    // Only a connection that is up gets rebuilt; a missing or still-connecting one is left alone.
    if ((this.connection != null) && (this.connection.isConnected()))
      connectNow();
  }

  public void connectNow()
  {
    // Closes the current connection and posts an immediate retry.
    connectDelayed(0);
  }
}

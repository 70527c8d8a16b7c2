/*
 * Runs a pedestrian dead-reckoning (PDR) positioning session and relays its location and status
 * events to registered listeners. The constructor sets the HTTP credentials, the account and the
 * network manager, and subscribes to EventBus. The first requestUpdate switches status to
 * STATE_STARTED and starts the engine on a background thread; the engine's ServerConfigTask then
 * calls onServerConfigReceived, which starts the algorithm and broadcast managers. EventBus hands
 * WZLocation and ParamEntry events to locationToUser and statusToUser on the main thread, and each
 * forwards them to a copy of the listener list. close stops both managers, reports the result,
 * clears the listeners and unsubscribes.
 */
package com.qx.wz.pdr;

import android.content.Context;
import android.text.TextUtils;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.externals.engine.EngineConfig;
import com.qx.wz.externals.engine.EngineManager;
import com.qx.wz.inertial.WZAlgorithmInertialNDK;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.debug.DebugUtil;
import com.qx.wz.stat.LogUploader;
import com.qx.wz.sdk.config.SdkManager;
import com.qx.wz.sdk.control.BcManager;
import com.qx.wz.sdk.control.WZAlgorithManager;
import com.qx.wz.sdk.control.config.Helper;
import com.qx.wz.sdk.control.config.ServerConfigTask;
import com.qx.wz.sdk.control.provider.ProviderManager;
import com.qx.wz.sdk.core.Preconditions;
import com.qx.wz.util.internal.net.NetworkManager;
import com.qx.wz.utils.log.WZULog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Status holds one of these three values.
 */
public class WzPdrManagerImpl implements WzPdrManager, ServerConfigTask.SdkCallback {
 final int STATE_INITIAL = 1;
 final int STATE_CLOSED = 8;
 final int STATE_STARTED = 18;
 /**
  * Written on the caller's thread and on the engine thread's failure path, and read in
  * onServerConfigReceived, so it is volatile; requestUpdate only asks whether it equals
  * STATE_STARTED.
  */
 private volatile int status = STATE_INITIAL;
 Context context;
 Helper helper = new Helper();
 /**
  * Created lazily in requestUpdate and set to null in close, so a requestUpdate after close builds
  * a fresh one.
  */
 volatile WZAlgorithManager algorithManager;
 /**
  * The null check in onServerConfigReceived keeps it from being built and registered twice while
  * started.
  */
 BcManager bcManager;
 ProviderManager providerManager;
 List<WzPdrManagerImpl.ListenerEntry> updateRequests;
 WzPdrAccount account;
 final WzPdrManagerImpl manager;

 /**
  * Callback from ServerConfigTask once the engine thread started in requestUpdate succeeds. Work is
  * done only while status is still STATE_STARTED, so a close() that set STATE_CLOSED first keeps
  * this from starting the algorithm again.
  */
 @Override
 public final void onServerConfigReceived() {
  if ((this.algorithManager != null) && (this.status == STATE_STARTED)) {
   WZULog.d("init sdk!!!!!");
   this.algorithManager.init();
   this.algorithManager.startGps();
   this.algorithManager.startService();
   WZULog.d("this:" + this + ", start sdk success!!!!! " + this.algorithManager);
  }
  if ((this.bcManager == null) && (this.status == STATE_STARTED)) {
   this.bcManager = new BcManager(this.context, this.algorithManager, SdkManager.getInstance(this.context));
   this.bcManager.register();
  }
  // The success event is posted even when the checks above skipped the start; being sticky, it is
  // also kept for later subscribers.
  ParamEntry entry = new ParamEntry();
  entry.code = StatusCode.QXWZ_STATUS_PDR_STARTED_SUCCESS.getCode();
  EventBus.getDefault().postSticky(entry);
 }

 /**
  * EventBus throws if a subscriber registers twice, so this flag gates each register call; close
  * clears it so requestUpdate can subscribe again.
  */
 volatile boolean registered = false;

 WzPdrManagerImpl(QxwzInitParam initParam) throws Exception {
  this(initParam.getContext(), initParam.getAppKey(), initParam.getAppSecret(), initParam.getDeviceId());
  initParam.getDeviceType();
 }

 /**
  * The instance subscribes to EventBus before the argument checks run.
  */
 private WzPdrManagerImpl(Context context, String appKey, String appSecret, String deviceId) throws Exception {
  if (!this.registered) {
   this.registered = true;
   EventBus.getDefault().register(this);
  }
  WZULog.d("");

  Preconditions.requireNonNull(context, "context");
  Preconditions.requireNonNull(appKey, "appKey");
  Preconditions.requireNonNull(appSecret, "appSecret");

  // A static setting, so it applies to the whole process, not just this instance.
  WZConfig.serviceMode = ModuleType.PDR;
  // Synchronized because requestUpdate and removeUpdate change it on the caller's thread while the
  // EventBus handlers read it on the main thread; 6 is only the initial capacity.
  this.updateRequests = Collections.synchronizedList(new ArrayList(6));
  WZHttpUtil.setAppKey(appKey);
  WZHttpUtil.setSecret(appSecret);
  // deviceId becomes the API name, which setDebugMode reads back to open the log; unlike the other
  // three arguments it is not null-checked.
  WZHttpUtil.setApiName(deviceId);
  this.context = context;
  WZULog.setContext(context);
  this.status = STATE_INITIAL;
  this.providerManager = ProviderManager.getInstance(this.context);
  this.registered = true;

  this.account = new WzPdrAccount();
  this.account.setAppKey(appKey);
  this.account.setDeviceId(deviceId);
  WZAlgorithmInertialNDK pdr = new WZAlgorithmInertialNDK();
  // Combines a fixed prefix with the native library version, e.g. a version of "2.0" gives
  // "1.1.1-2.0".
  this.account.setSdkVersion("1.1.1-" + pdr.getVersion());

  NetworkManager.init(context);
  // The engine thread hands this reference to ServerConfigTask as the callback that triggers
  // onServerConfigReceived.
  this.manager = this;
  WZULog.d2("success WzPdrManagerImpl: " + this);
 }

 @Override
 public void requestUpdate(WzPdrListener listener, Map<String, String> params) throws Exception {
  if (!this.registered) {
   this.registered = true;
   // Clears kept sticky events, such as an earlier STARTED_SUCCESS, before subscribing again, so
   // the new subscription is not replayed a stale status.
   EventBus.getDefault().removeAllStickyEvents();
   EventBus.getDefault().register(this);
  }
  WZULog.d2("");

  Preconditions.requireNonNull(listener, "listener");
  WzPdrManagerImpl.ListenerEntry entry = new WzPdrManagerImpl.ListenerEntry();
  entry.listener = listener;
  entry.extras = params;
  // Because entries compare by listener alone, a repeated listener replaces its old entry, takes
  // the new extras and moves to the end of the list.
  if (this.updateRequests.contains(entry)) {
   this.updateRequests.remove(entry);
  }
  this.updateRequests.add(entry);
  // Only the move into STARTED posts STARTING and launches the engine; while already started,
  // calls just add listeners.
  if (this.status != STATE_STARTED) {
   this.status = STATE_STARTED;
   ParamEntry statusEvent = new ParamEntry();
   statusEvent.code = StatusCode.QXWZ_STATUS_PDR_STARTING.getCode();
   EventBus.getDefault().postSticky(statusEvent);
   if (!NetworkManager.getIntance().isNetworkAvailable()) {
    statusEvent = new ParamEntry();
    statusEvent.code = StatusCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getCode();
    // This status goes straight to the listeners on the caller's thread, not through EventBus and
    // not kept as sticky, and startup continues anyway.
    this.statusToUser(statusEvent);
    WZULog.d("has no network");
   }
   else {
    WZULog.d("has network");
   }
   WZULog.d("init---");
   if (this.algorithManager == null) {
    this.algorithManager = new WZAlgorithManager(this.context);
   }
   if (this.helper == null) {
    this.helper = new Helper();
   }
   // init, startGps and startService wait for onServerConfigReceived, which brings the config
   // init reads.
   new Thread(new Runnable() {
    @Override
    public final void run() {
     try {
      WZULog.d("init sdk!!!!!---");
      Context context = WzPdrManagerImpl.this.context;
      WzPdrManagerImpl manager = WzPdrManagerImpl.this.manager;
      EngineConfig.EngineConfigBuilder builder = new EngineConfig.EngineConfigBuilder();
      ServerConfigTask serverConfig = new ServerConfigTask("serverconfig");
      serverConfig.setContext(context);
      serverConfig.addListener(manager);
      builder.addTask(serverConfig);
      EngineConfig engineConfig = builder.build();
      EngineManager.getInstance(context).setConfig(engineConfig);
      EngineManager.getInstance(context).start();
      EngineManager.getInstance(context).connect();
      WZULog.d("init sdk!!!!!---stage2");
      // The log uploader is only touched here when debug mode is on.
      if (DebugUtil.enabled) {
       LogUploader.getInstance();
      }
      // Here "this" is the Runnable, not the manager.
      WZULog.d("this:" + this + ", start gps success!!!!! " + WzPdrManagerImpl.this.algorithManager);
     }
     catch (Exception e) {
      // A failed engine start is reported, and the next requestUpdate starts it again.
      WZULog.e(e);
      WzPdrManagerImpl.this.status = STATE_INITIAL;
      ParamEntry failEvent = new ParamEntry();
      failEvent.code = StatusCode.QXWZ_STATUS_PDR_STARTED_FAIL.getCode();
      // Sticky, so a listener added after the failure can still learn of it.
      EventBus.getDefault().postSticky(failEvent);
     }
    }
   }).start();
  }
 }

 @Override
 public void removeUpdate(WzPdrListener listener) throws Exception {
  // A null listener is ignored here, whereas requestUpdate rejects it.
  if (Preconditions.isNullOrEmpty(listener)) {
   return;
  }
  WzPdrManagerImpl.ListenerEntry found = null;
  // Matches by identity, while the remove below and requestUpdate's contains match with equals.
  for (WzPdrManagerImpl.ListenerEntry entry : new ArrayList<WzPdrManagerImpl.ListenerEntry>(this.updateRequests)) {
   if (entry.listener == listener) {
    found = entry;
    break;
   }
  }

  if (found != null) {
   this.updateRequests.remove(found);
  }
 }

 @Override
 public WzPdrAccount getPdrAccount() {
  return this.account;
 }

 @Override
 public void setDebugMode(boolean debugMode) throws Exception {
  DebugUtil.enabled = debugMode;
  // Opens the log under the API name, which is the deviceId from the constructor.
  WZULog.getInstance().open(WZHttpUtil.getApiName());
 }

 @Override
 public void close() throws Exception {
  try {
   WZULog.d("this:" + this + ",mAlgorithManager" + this.algorithManager);
   // Set before teardown so a late onServerConfigReceived finds STATE_CLOSED and does nothing.
   this.status = STATE_CLOSED;
   if (!Preconditions.isNullOrEmpty(this.algorithManager)) {
    WZULog.d("");
    WZULog.d2("mAlgorithManager.stop---");
    // Stopped before release and then dropped, so a late onServerConfigReceived fails its null
    // check and a later requestUpdate creates a new manager.
    this.algorithManager.stopGps();
    this.algorithManager.release();
    this.algorithManager = null;
    WZULog.d2("mAlgorithManager.stop+++");
   }

   if (!Preconditions.isNullOrEmpty(this.bcManager)) {
    WZULog.d("");
    WZULog.d2("mBCManager.stop---");
    this.bcManager.unregister();
    this.bcManager = null;
    WZULog.d2("mBCManager.stop+++");
   }
   LogUploader.getInstance().shutdown();
   ParamEntry closeEvent = new ParamEntry();
   closeEvent.code = StatusCode.QXWZ_STATUS_PDR_CLOSE_SUCCESS.getCode();
   // Sent directly while still subscribed, before unregistering and dropping the listeners.
   this.statusToUser(closeEvent);
   this.updateRequests.clear();
   // Cleared before unregistering so the next requestUpdate subscribes again and first drops old
   // sticky events.
   this.registered = false;
   EventBus.getDefault().unregister(this);
   WZULog.d("WzPdrManagerImpl close over");
   WZULog.getInstance().close();
  }
  catch (Exception e) {
   // On any failure the instance stays registered and status stays STATE_CLOSED.
   ParamEntry closeEvent = new ParamEntry();
   closeEvent.code = StatusCode.QXWZ_STATUS_PDR_CLOSE_FAIL.getCode();
   this.statusToUser(closeEvent);
   this.updateRequests.clear();
   return;
  }
 }

 private static final class RunState {
  public static final int IDLE = 1;
  public static final int RUNNING = 2;
  private static final int[] STATE_VALUES = new int[] { IDLE, RUNNING };
 }

 private volatile int runState = RunState.RUNNING;

 // Listener entries are equal when they wrap the same listener
 final class ListenerEntry {
  WzPdrListener listener;
  Map<String, String> extras;

  @Override
  public final boolean equals(Object o) {
   if (this == o) {
    return true;
   }
   if ((o == null) || (this.getClass() != o.getClass())) {
    return false;
   }
   return this.listener.equals(((WzPdrManagerImpl.ListenerEntry) o).listener);
  }

  @Override
  public final int hashCode() {
   // Consistent with equals because both depend only on listener; extras play no part.
   return this.listener.hashCode();
  }
 }

 /**
  * ThreadMode.MAIN means listener callbacks run on the Android main thread.
  */
 @Subscribe(threadMode = ThreadMode.MAIN)
 public void locationToUser(WZLocation location) {
  WzPdrManagerImpl.ListenerEntry pair;
  QxwzLocation qxwzLocation;
  if (Preconditions.isNullOrEmpty(location)) {
   return;
  }

  qxwzLocation = new QxwzLocation(location.getLatitude(), location.getLongitude(), location.getTime(), location.getDiffStatus(), location.getRangeResidual(), location.getVerticalAccuracy(), location.getPosFlag(), location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy(), location.getProvider());
  // A copy taken under the list's lock, so listeners added or removed meanwhile break no delivery.
  Iterator<WzPdrManagerImpl.ListenerEntry> iterator = new ArrayList<WzPdrManagerImpl.ListenerEntry>(this.updateRequests).iterator();
  while (iterator.hasNext()) {
   pair = iterator.next();
   // Null entries or entries without a listener are skipped, not removed.
   if ((Preconditions.isNullOrEmpty(pair)) || (Preconditions.isNullOrEmpty(pair.listener))) {
    continue;
   }
   WZULog.d("locationToUser...");
   pair.listener.onLocation(qxwzLocation);
  }
 }

 /**
  * sticky = true makes EventBus deliver the last kept ParamEntry as soon as this instance
  * subscribes.
  */
 @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
 public void statusToUser(ParamEntry paramCode) {
  if (Preconditions.isNullOrEmpty(paramCode)) {
   return;
  }
  // Codes with no WzPdrStatus constant are dropped, e.g. 8009 maps to PDR_STARTED_SUCCESS, while
  // an unlisted code returns here.
  WzPdrStatus wzLocationStatus = WzPdrStatus.fromCode(paramCode.code);
  if (Preconditions.isNullOrEmpty(wzLocationStatus)) {
   return;
  }
  String message = wzLocationStatus.getMessage();
  // An extra value is appended after a colon, e.g. the message plus ":" plus the value.
  if (!TextUtils.isEmpty(paramCode.value)) {
   message = wzLocationStatus.getMessage() + ":" + paramCode.value;
  }
  Iterator<WzPdrManagerImpl.ListenerEntry> iterator = new ArrayList<WzPdrManagerImpl.ListenerEntry>(this.updateRequests).iterator();
  while (iterator.hasNext()) {
   WzPdrManagerImpl.ListenerEntry pair = iterator.next();
   if ((Preconditions.isNullOrEmpty(pair)) || (Preconditions.isNullOrEmpty(pair.listener))) {
    continue;
   }
   // The third argument is always null here.
   pair.listener.onStatus(wzLocationStatus.getCode(), message, null);
   WZULog.d(wzLocationStatus.getCode() + "," + message);
  }
 }
}

package org.apache.cordova.g2llocalconnectivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that routes JavaScript exec calls to handler methods by action name.
 */
public class LocalConnectivity extends CordovaPlugin {

  private static final String LOG_TAG = "LocalConnectivity";

  // Callbacks registered from JavaScript
  private CallbackContext onReceivedMessageCtx;
  private CallbackContext onPeerFoundCtx;
  private CallbackContext onPeerLostCtx;
  private CallbackContext onPeerStateChangeCtx;
  private CallbackContext onInvitedCtx;
  private CallbackContext onErrorCtx;

  /**
   * Constructor.
   */
  public LocalConnectivity() {
  }

  /**
   * Executes the request.
   *
   * @param action the action to execute.
   * @param args the exec() arguments.
   * @param callbackContext the callback context used when calling back into JavaScript.
   * @return whether the action was valid.
   */
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

    // Action names are matched case-sensitively and must equal the JavaScript exec names exactly.
    if(action.equals("init")) {
      // Missing or non-string arguments make getString throw JSONException, which propagates out
      // of execute instead of reaching the callback.
      init(callbackContext, args.getString(0), args.getString(1));
      return true;
    } else if(action.equals("initSession")) {
      initSession(callbackContext);
      return true;
    } else if(action.equals("disconnectFromSession")) {
      disconnectFromSession(callbackContext);
      return true;
    } else if(action.equals("startBrowsing")) {
      startBrowsing(callbackContext);
      return true;
    } else if(action.equals("stopBrowsing")) {
      stopBrowsing(callbackContext);
      return true;
    } else if(action.equals("startAdvertising")) {
      startAdvertising(callbackContext);
      return true;
    } else if(action.equals("stopAdvertising")) {
      stopAdvertising(callbackContext);
      return true;
    } else if(action.equals("connectPeer")) {
      // The JavaScript name "connectPeer" maps to invitePeer. The second argument must be a JSON
      // object, or getJSONObject throws.
      invitePeer(callbackContext, args.getString(0), args.getJSONObject(1));
      return true;
    } else if(action.equals("respondToInvitation")) {
      // Only the exact string "true" accepts the invitation. Any other value, such as "True" or
      // "false", rejects it.
      if(args.getString(1).equals("true")){
        acceptInvitation(callbackContext, args.getString(0));
      } else {
        rejectInvitation(callbackContext, args.getString(0));
      }
      return true;
    } else if(action.equals("sendMessage")) {
      sendData(callbackContext, args.getJSONObject(0));
      return true;
    } else if(action.equals("isSessionInit")) {
      isSessionInit(callbackContext);
      return true;
    } else if(action.equals("isBrowsing")) {
      isBrowsing(callbackContext);
      return true;
    } else if(action.equals("isAdvertising")) {
      isAdvertising(callbackContext);
      return true;
    } else if(action.equals("registerReceivedMessageCallback")) {
      // Each register action stores the context for later use. Registering again replaces the
      // earlier context for that event, so only the latest JavaScript callback is kept.
      onReceivedMessageCtx = callbackContext;
      return true;
    } else if(action.equals("registerFoundPeerCallback")) {
      onPeerFoundCtx = callbackContext;
      return true;
    } else if(action.equals("registerLostPeerCallback")) {
      onPeerLostCtx = callbackContext;
      return true;
    } else if(action.equals("registerInvitationCallback")) {
      onInvitedCtx = callbackContext;
      return true;
    } else if(action.equals("registerPeerStateChangeCallback")) {
      onPeerStateChangeCtx = callbackContext;
      return true;
    } else if(action.equals("registerErrorCallback")) {
      onErrorCtx = callbackContext;
      return true;
    }

    // Returning false tells Cordova the action is unknown, and Cordova reports an invalid-action
    // error to JavaScript.
    return false;
  }

  /*
   * No-op stubs.
   */
  public void init(CallbackContext callbackContext, String param1, String param2) {

  }

  public void initSession(CallbackContext callbackContext) {

  }

  public void disconnectFromSession(CallbackContext callbackContext) {

  }

  public void startBrowsing(CallbackContext callbackContext) {

  }

  public void stopBrowsing(CallbackContext callbackContext) {

  }

  public void startAdvertising(CallbackContext callbackContext) {

  }

  public void stopAdvertising(CallbackContext callbackContext) {

  }

  public void invitePeer(CallbackContext callbackContext, String peer, JSONObject options) {

  }

  public void acceptInvitation(CallbackContext callbackContext, String peer) {

  }

  public void rejectInvitation(CallbackContext callbackContext, String peer) {

  }

  public void sendData(CallbackContext callbackContext, JSONObject data) {

  }

  public void isSessionInit(CallbackContext callbackContext) {

  }

  public void isBrowsing(CallbackContext callbackContext) {

  }

  public void isAdvertising(CallbackContext callbackContext) {

  }
}

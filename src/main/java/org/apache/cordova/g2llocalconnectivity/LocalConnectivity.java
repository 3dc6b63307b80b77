/*
 * Lets JavaScript find, advertise and connect to peers on the local network, using Android network
 * service discovery (DNS-SD) for presence and plain TCP sockets for data. execute routes each
 * action name to a method. init must run first to get the NsdManager and store the local name and
 * service type, and initSession must run before startAdvertising, because advertising publishes
 * the server socket's port. An inviter resolves the peer's service, connects, sends a UTF string
 * holding the JSON array [own name, options], then waits for a boolean; the invitee parks that
 * socket until JavaScript answers. Once connected, both sides run read, which registers an output
 * stream for sendData and forwards each incoming UTF string to JavaScript as a JSON object.
 */
package org.apache.cordova.g2llocalconnectivity;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin itself is the listener for both discovery and registration, so stopBrowsing and
 * stopAdvertising pass this same instance to say which operation to end.
 */
public class LocalConnectivity extends CordovaPlugin implements NsdManager.DiscoveryListener, NsdManager.RegistrationListener {

  private static final String LOG_TAG = "LocalConnectivity";

  // Callbacks registered from JavaScript
  private CallbackContext onReceivedMessageCtx;
  /**
   * These contexts stay null until JavaScript registers them, and send quietly skips a null one.
   */
  private CallbackContext onPeerFoundCtx;
  private CallbackContext onPeerLostCtx;
  private CallbackContext onPeerStateChangeCtx;
  private CallbackContext onInvitedCtx;
  private CallbackContext onErrorCtx;

  /**
   * Set by init; browsing, advertising and inviting all need it.
   */
  private NsdManager nsd;
  private String name;
  private String type;
  /**
   * Null when no session is open, which is what isSessionInit reports.
   */
  private ServerSocket server;
  /**
   * Set only from the NSD callbacks below, so it turns true after the system confirms, not when
   * startBrowsing returns.
   */
  private boolean browsing;
  private boolean advertising;
  /**
   * Open invitee-side sockets, keyed by the name the inviter sent. The accept thread writes here
   * while JavaScript calls remove entries, hence the concurrent map. A second invitation under the
   * same name replaces the first entry.
   */
  private final Map<String, Socket> invitations = new ConcurrentHashMap<>();
  /**
   * Output streams of connected peers, keyed by peer name. Added and removed only by read.
   */
  private final Map<String, DataOutputStream> peers = new ConcurrentHashMap<>();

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

    // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
    if(action.equals("init")) {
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
      invitePeer(callbackContext, args.getString(0), args.getJSONObject(1));
      return true;
    } else if(action.equals("respondToInvitation")) {
      // The answer arrives as a string. Only the exact text "true" accepts, and any other value
      // rejects.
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
      // No result is sent here, so the context stays open for later keepCallback results from
      // send.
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

    return false;
  }

  public void init(CallbackContext callbackContext, String name, String type) {
    nsd = (NsdManager) webView.getContext().getSystemService(Context.NSD_SERVICE);
    this.name = name;
    this.type = type;
    callbackContext.success();
  }

  public void initSession(CallbackContext callbackContext) {
    try {
      // Port 0 lets the system pick any free port, and startAdvertising later reads back the port
      // it chose.
      server = new ServerSocket(0);
    } catch (IOException e) {
      callbackContext.error(e.getMessage());
      return;
    }
    // Each incoming connection must first send one UTF string holding a JSON array [name,
    // options]. Any exception ends the loop silently, for example the one accept throws after
    // disconnectFromSession closes the server.
    new Thread(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          JSONArray invitation = new JSONArray(new DataInputStream(socket.getInputStream()).readUTF());
          invitations.put(invitation.getString(0), socket);
          // The invitation callback receives [inviter name, options].
          send(onInvitedCtx, invitation.get(0), invitation.get(1));
        }
      } catch (Exception e) {
      }
    }).start();
    callbackContext.success();
  }

  public void disconnectFromSession(CallbackContext callbackContext) {
    try {
      // Closing the server ends the accept loop. Closing each peer's stream closes its socket, so
      // that peer's read loop fails and reports notConnected.
      server.close();
      server = null;
      for (DataOutputStream out : peers.values()) {
        out.close();
      }
      for (Socket socket : invitations.values()) {
        socket.close();
      }
      callbackContext.success();
    } catch (IOException e) {
      callbackContext.error(e.getMessage());
    }
  }

  public void startBrowsing(CallbackContext callbackContext) {
    // Success is reported at once. A failure to start arrives later through the error callback as
    // ["startBrowsing", code].
    nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, this);
    callbackContext.success();
  }

  public void stopBrowsing(CallbackContext callbackContext) {
    nsd.stopServiceDiscovery(this);
    callbackContext.success();
  }

  public void startAdvertising(CallbackContext callbackContext) {
    NsdServiceInfo info = service(name);
    // Advertises the port of the session's server socket, so initSession must have run.
    info.setPort(server.getLocalPort());
    nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, this);
    callbackContext.success();
  }

  public void stopAdvertising(CallbackContext callbackContext) {
    nsd.unregisterService(this);
    callbackContext.success();
  }

  public void invitePeer(CallbackContext callbackContext, String peer, JSONObject options) {
    // Only the name and type are known here; resolution fills in the host and port.
    nsd.resolveService(service(peer), new NsdManager.ResolveListener() {
      public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        callbackContext.error(errorCode);
      }

      public void onServiceResolved(NsdServiceInfo info) {
        // Connecting and the blocking reads happen on a new thread rather than on the resolve
        // callback.
        new Thread(() -> {
          // try-with-resources closes the socket after a rejection, and also when read returns.
          try (Socket socket = new Socket(info.getHost(), info.getPort())) {
            new DataOutputStream(socket.getOutputStream()).writeUTF(new JSONArray().put(name).put(options).toString());
            // Blocks until the invitee answers. On true, read runs on this thread for the whole
            // connection and reports success once the peer is registered.
            if (new DataInputStream(socket.getInputStream()).readBoolean()) {
              read(peer, socket, callbackContext);
            } else {
              callbackContext.error("rejected");
            }
          } catch (IOException e) {
            callbackContext.error(e.getMessage());
          }
        }).start();
      }
    });
  }

  public void acceptInvitation(CallbackContext callbackContext, String peer) {
    try {
      // The entry is removed, so a later answer under the same name finds no socket.
      Socket socket = invitations.remove(peer);
      new DataOutputStream(socket.getOutputStream()).writeBoolean(true);
      // read blocks for the life of the connection, so it gets its own thread.
      new Thread(() -> read(peer, socket, callbackContext)).start();
    } catch (IOException e) {
      callbackContext.error(e.getMessage());
    }
  }

  public void rejectInvitation(CallbackContext callbackContext, String peer) {
    // The socket closes after the false is written, so the inviter reads false and reports
    // "rejected".
    try (Socket socket = invitations.remove(peer)) {
      new DataOutputStream(socket.getOutputStream()).writeBoolean(false);
      callbackContext.success();
    } catch (IOException e) {
      callbackContext.error(e.getMessage());
    }
  }

  public void sendData(CallbackContext callbackContext, JSONObject data) {
    try {
      // The same string goes to every connected peer. writeUTF adds a two-byte length prefix,
      // which caps one message at 65535 encoded bytes. The first IOException stops the loop, so
      // any remaining peers are skipped.
      for (DataOutputStream out : peers.values()) {
        out.writeUTF(data.toString());
      }
      callbackContext.success();
    } catch (IOException e) {
      callbackContext.error(e.getMessage());
    }
  }

  public void isSessionInit(CallbackContext callbackContext) {
    // True from initSession until disconnectFromSession.
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, server != null));
  }

  public void isBrowsing(CallbackContext callbackContext) {
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, browsing));
  }

  public void isAdvertising(CallbackContext callbackContext) {
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, advertising));
  }

  private NsdServiceInfo service(String serviceName) {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName(serviceName);
    info.setServiceType(type);
    return info;
  }

  private void read(String peer, Socket socket, CallbackContext callbackContext) {
    // Wrapping the socket in try-with-resources closes it whenever the loop exits.
    try (Socket connection = socket) {
      DataInputStream in = new DataInputStream(connection.getInputStream());
      // The stream is registered before success is sent, so a sendData made right after JavaScript
      // hears of the connection already includes this peer.
      peers.put(peer, new DataOutputStream(connection.getOutputStream()));
      callbackContext.success();
      send(onPeerStateChangeCtx, peer, "connected");
      // Ends only by an exception, such as end of stream when the other side closes or a message
      // that is not a JSON object.
      while (true) {
        send(onReceivedMessageCtx, peer, new JSONObject(in.readUTF()));
      }
    } catch (Exception e) {
      // Unregisters the peer so sendData stops writing to it, then reports the state change.
      peers.remove(peer);
      send(onPeerStateChangeCtx, peer, "notConnected");
    }
  }

  private void send(CallbackContext ctx, Object... values) {
    if (ctx != null) {
      // For example, send(ctx, "alice", "connected") delivers the array ["alice","connected"].
      PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONArray(Arrays.asList(values)));
      // Keeping the callback lets one registered context receive many results.
      result.setKeepCallback(true);
      ctx.sendPluginResult(result);
    }
  }

  public void onDiscoveryStarted(String serviceType) {
    browsing = true;
  }

  public void onDiscoveryStopped(String serviceType) {
    browsing = false;
  }

  public void onServiceFound(NsdServiceInfo info) {
    // Only the service name is passed on, which is what connectPeer expects as its peer argument.
    send(onPeerFoundCtx, info.getServiceName());
  }

  public void onServiceLost(NsdServiceInfo info) {
    send(onPeerLostCtx, info.getServiceName());
  }

  public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    // The error callback receives [operation, errorCode], with the operation named after the
    // JavaScript action.
    send(onErrorCtx, "startBrowsing", errorCode);
  }

  public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    send(onErrorCtx, "stopBrowsing", errorCode);
  }

  public void onServiceRegistered(NsdServiceInfo info) {
    // Set when the system confirms registration, not when startAdvertising returns.
    advertising = true;
  }

  public void onServiceUnregistered(NsdServiceInfo info) {
    advertising = false;
  }

  public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
    send(onErrorCtx, "startAdvertising", errorCode);
  }

  public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
    send(onErrorCtx, "stopAdvertising", errorCode);
  }
}

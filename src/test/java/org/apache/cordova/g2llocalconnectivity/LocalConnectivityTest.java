/*
 * Runs two instances of the same plugin class side by side in one PluginManager under the names
 * "A" and "B". B advertises through the shadowed NSD service, A connects to it, B accepts the
 * invitation, and A's message then reaches B's callback. Each step is checked on the mocked web
 * view.
 */
package org.apache.cordova.g2llocalconnectivity;

import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.net.InetAddress;
import java.util.Arrays;
import org.apache.cordova.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class LocalConnectivityTest {
  CordovaWebView webView = mock(CordovaWebView.class);
  PluginManager manager;

  void exec(String service, String action, String args) {
    // The callback id is the service name plus the action, for example
    // "BregisterInvitationCallback", which expect() matches on.
    manager.exec(service, action, service + action, args);
  }

  void expect(String callbackId, String message) {
    // Waits up to 5000 ms for a result whose message string matches exactly.
    verify(webView, timeout(5000)).sendPluginResult(argThat(r -> r.getMessage().equals(message)), eq(callbackId));
  }

  @Test
  public void peersConnectAndExchangeMessages() {
    when(webView.getContext()).thenReturn(RuntimeEnvironment.getApplication());
    String plugin = LocalConnectivity.class.getName();
    manager = new PluginManager(webView, null, Arrays.asList(new PluginEntry("A", plugin, false), new PluginEntry("B", plugin, false)));
    exec("A", "init", "[\"A\",\"_t._tcp\"]");
    exec("B", "init", "[\"B\",\"_t._tcp\"]");
    exec("B", "initSession", "[]");
    exec("B", "startAdvertising", "[]");
    exec("B", "registerInvitationCallback", "[]");
    exec("B", "registerReceivedMessageCallback", "[]");
    exec("A", "connectPeer", "[\"B\",{\"k\":1}]");
    ShadowNsdManager nsd = shadowOf(webView.getContext().getSystemService(NsdManager.class));
    // The cast relies on B itself being the listener it registered with.
    NsdServiceInfo info = nsd.getRegisteredServiceInfo((NsdManager.RegistrationListener) manager.getPlugin("B"));
    info.setHost(InetAddress.getLoopbackAddress());
    // Resolution is fired by hand with a loopback host so that A can reach B locally.
    nsd.getResolveListeners(info).get(0).onServiceResolved(info);
    expect("BregisterInvitationCallback", "[\"A\",{\"k\":1}]");
    exec("B", "respondToInvitation", "[\"A\",\"true\"]");
    expect("AconnectPeer", "\"OK\"");
    exec("A", "sendMessage", "[{\"m\":2}]");
    expect("BregisterReceivedMessageCallback", "[\"A\",{\"m\":2}]");
  }
}

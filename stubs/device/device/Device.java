// Stand-in for the phone under Robolectric: the device's Android Keystore (Robolectric has none),
// the club server stand-in's certificate installed as trusted, and a user's hands on the screen.
package device;

import android.app.Dialog;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import clubserver.ClubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
  /** The keystore's AES keys, kept in memory under their alias for as long as the process runs. */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  /** Makes a 256-bit AES key and keeps it under the alias of its KeyGenParameterSpec. */
  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  /** Registers the keystore under its Android name and trusts the server stand-in's certificate. */
  public static void install() throws Exception {
    Provider provider = new Provider("AndroidKeyStore", "1.0", "Stand-in of the Android Keystore") { };
    provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
    provider.put("KeyGenerator.AES", Generator.class.getName());
    // Replaces the one that an earlier sandbox, with its own Android classes, registered.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(provider);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(new File(ClubServer.FOLDER, "localhost.p12"))) {
      store.load(input, ClubServer.PASSWORD);
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(store);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

  /** Lets the UI thread run until the condition holds; background work goes on meanwhile. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Nicht erschienen.");
      Thread.sleep(20);
    }
  }

  /** The windows on screen, the newest dialog first and the activity last. */
  public static List<View> windows(View activity) {
    List<View> result = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) result.add(0, dialog.getWindow().getDecorView());
    result.add(activity);
    return result;
  }

  /** Every view below root, in drawing order. */
  public static List<View> views(View root) {
    List<View> result = new ArrayList<>();
    result.add(root);
    if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) result.addAll(views(((ViewGroup) root).getChildAt(index)));
    }
    return result;
  }

  /** What a person reads on a view: its text, else its description. */
  public static String label(View view) {
    CharSequence text = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText() : null;
    if (text == null || text.length() == 0) text = view instanceof EditText ? ((EditText) view).getHint() : view.getContentDescription();
    return text == null ? "" : text.toString();
  }

  /** The first shown view, newest window first, whose label is the text, else contains it; null if none. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T find(View activity, Class<T> type, String text) {
    for (boolean exact : new boolean[]{true, false}) {
      for (View window : windows(activity)) {
        for (View view : views(window)) {
          if (type.isInstance(view) && view.isShown() && (exact ? label(view).equals(text) : label(view).contains(text))) return (T) view;
        }
      }
    }
    return null;
  }

  public static void click(View activity, String text) throws InterruptedException {
    await(() -> find(activity, View.class, text) != null);
    find(activity, View.class, text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void type(View activity, String hint, String text) throws InterruptedException {
    await(() -> find(activity, EditText.class, hint) != null);
    find(activity, EditText.class, hint).setText(text);
  }
}

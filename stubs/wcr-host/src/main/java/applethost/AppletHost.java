// Stand-in for the browser's Java plug-in: a window holding one applet, its stub (parameters, code base
// https://auth.example/wee/, cookies shared as with the browser) and its context, which prints each page
// shown with its frame name and the text of each JavaScript alert.
// Usage: AppletHost APPLET_CLASS [NAME=VALUE ...]   (SessionID=null unless given)
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletHost implements AppletStub, AppletContext {

    public final Applet applet;
    public final Frame frame;
    private final Map<String, String> params;

    public AppletHost(String appletClass, Map<String, String> params) throws ReflectiveOperationException {
        if (CookieHandler.getDefault() == null)
            CookieHandler.setDefault(new CookieManager());
        this.params = params;
        applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(appletClass);
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        frame.pack();
        applet.start();
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Map<String, String> params = new HashMap<>(Map.of("SessionID", "null"));
        for (int i = 1; i < args.length; i++)
            params.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        AppletHost host = new AppletHost(args[0], params);
        host.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                host.applet.stop();
                host.applet.destroy();
                System.exit(0);
            }
        });
    }

    @Override public boolean isActive() { return true; }
    /**
     * The document base is the fixed code base here; in a browser it is the address of the page
     * holding the applet.
     */
    @Override public URL getDocumentBase() { return getCodeBase(); }
    @Override public String getParameter(String name) { return params.get(name); }
    @Override public AppletContext getAppletContext() { return this; }
    @Override public void appletResize(int width, int height) { frame.pack(); }

    @Override
    public URL getCodeBase() {
        try {
            return new URL("https://auth.example/wee/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    @Override
    public void showDocument(URL url, String target) {
        // Nothing is shown, only printed; for a javascript:alert URL the alert text is printed
        // with backslash escapes removed, where the plug-in hands the URL to the browser.
        String s = url.toString();
        if (s.startsWith("javascript:alert('") && s.endsWith("');"))
            System.out.println("alert: " + s.substring(18, s.length() - 3).replaceAll("\\\\(.)", "$1"));
        else
            System.out.println("[" + target + "] " + s);
    }

    @Override public void showStatus(String status) { System.out.println("status: " + status); }
    @Override public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    @Override public Image getImage(URL url) { return frame.getToolkit().getImage(url); }
    @Override public Applet getApplet(String name) { return name.equals(params.get("name")) ? applet : null; }
    @Override public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
    /**
     * Streams are dropped here and getStream always gives null, whereas the plug-in keeps them by
     * key.
     */
    @Override public void setStream(String key, InputStream stream) {}
    @Override public InputStream getStream(String key) { return null; }
    @Override public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

/*
 * Starts the example desktop once for the whole class on a free loopback port, then checks
 * rendered output in two ways. get fetches /dt pages over HTTP, while request builds an in-process
 * dynamic-proxy HttpServletRequest for calling DesktopProviderContext, the providers and
 * RenderingUtil directly. All tests share the one server and the display profile. The expected
 * strings show how rendering flags, client types and failures shape a page: a full html page, a
 * div fragment, AML markup or an error page.
 */
package com.sun.portal.wireless.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.iplanet.sso.SSOTokenManager;
import com.sun.mobile.responsebuffer.ResponseBufferService;
import com.sun.portal.desktop.DesktopProviderContext;
import com.sun.portal.providers.ProviderException;
import com.sun.portal.wireless.example.DesktopExample;
import com.sun.portal.wireless.providers.rendering.RenderingUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the providers under the example desktop and its display profile.
 */
public class RenderingProvidersTest {
    /**
     * Relative path, resolved against the working directory, so the tests expect to run from the
     * module directory.
     */
    private static final File PROFILE = new File("example/desktop.properties");
    private static Server server = null;

    @BeforeClass
    public static void startDesktop() throws Exception {
        // Port 0 lets Jetty choose a free port; get reads it back through server.getURI().
        server = DesktopExample.start(PROFILE, 0);
    }

    @AfterClass
    public static void stopDesktop() throws Exception {
        server.stop();
    }

    private static String get(String query) throws Exception {
        // The response is trimmed so the newline written by doGet's println does not enter the
        // comparison.
        try (InputStream in = new URL(server.getURI() + "dt?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * A request for the provider, with a session or without.
     */
    private static HttpServletRequest request(String provider, boolean withSession) {
        // Backs getAttribute and setAttribute, so values that the code under test stores on the
        // request, such as RenderBox.isTopLevel, can be read back.
        Map<String, Object> attributes = new HashMap<>();
        // The session proxy answers only getId, with "session1"; any other method returns null.
        // Without a session, getSession returns null for every argument, including
        // getSession(true).
        HttpSession session = !withSession ? null : (HttpSession) Proxy.newProxyInstance(
            HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
            (proxy, method, args) -> method.getName().equals("getId") ? "session1" : null);
        return (HttpServletRequest) Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                // Only the provider parameter has a value, so action and client read as null.
                case "getParameter": return "provider".equals(args[0]) ? provider : null;
                case "getSession": return session;
                case "getRequestURI": return "/dt";
                // Every other method returns null, so a call to a method with a primitive return
                // type would fail when the null is unboxed.
                default: return null;
                }
            });
    }

    @Test
    public void topLevelChannelIsRenderedAsFullPage() throws Exception {
        assertEquals("<html><body><p>Welcome to the wireless desktop.</p>\n</body></html>",
                     get("provider=Welcome"));
    }

    @Test
    public void renderingContainerRendersItsChannelOnce() throws Exception {
        assertEquals("<html><body><p>News: the providers build again.</p>\n</body></html>",
                     get("provider=RenderBox&action=content&client=html"));
    }

    @Test
    public void plainContainerChannelIsAFragmentUnlessAml() throws Exception {
        // The same channel renders as a div fragment with no client and as AML panel markup for
        // client aml/wml.
        assertEquals("<div><p>Weather: sunny, 21 C.</p>\n</div>", get("provider=PlainBox"));
        assertEquals("<AmlPanel><AmlText text=\"Weather: sunny, 21 C.\"/></AmlPanel>",
                     get("provider=PlainBox&client=aml/wml"));
    }

    @Test
    public void editPagesFollowTheRenderingFlags() throws Exception {
        // Welcome's edit page is a fragment although its content is a full page, while RenderBox's
        // edit page is a full page.
        assertEquals("<div><p>Welcome settings: <input name=\"nick\"/></p>\n</div>",
                     get("provider=Welcome&action=edit"));
        assertEquals("<html><body><p>News topics: <input name=\"topics\"/></p>\n</body></html>",
                     get("provider=RenderBox&action=edit"));

        // Calls getEdit directly with a null response to check its side effect: the
        // RenderBox.isTopLevel attribute left on the request is TRUE.
        HttpServletRequest request = request("RenderBox", true);
        new DesktopProviderContext(PROFILE, request).getProvider(request, null, "RenderBox")
            .getEdit(request, null);
        assertEquals(Boolean.TRUE, request.getAttribute("RenderBox.isTopLevel"));
    }

    @Test
    public void failingChannelGivesErrorPageOrErrorChannel() throws Exception {
        // BrokenBox yields the generic error page, while GuardedBox yields exactly what Welcome
        // renders.
        assertEquals("<html><body><p>The selected channel could not be shown. Please try again "
                     + "later.</p></body></html>", get("provider=BrokenBox"));
        assertEquals(get("provider=Welcome"), get("provider=GuardedBox"));
    }

    @Test
    public void templatesAreFoundUnderTheAmlClientPath() throws Exception {
        HttpServletRequest request = request("Welcome", true);
        DesktopProviderContext cpc = new DesktopProviderContext(PROFILE, request);
        // The templates directory sits next to the profile file.
        File templates = new File(PROFILE.getAbsoluteFile().getParentFile(), "templates");
        assertEquals("<p>Welcome to the wireless desktop.</p>\n",
                     RenderingUtil.getTemplate(cpc, "Welcome", "content.jsp").toString());
        Hashtable tags = new Hashtable();
        tags.put("user", "Ann");
        tags.put("count", Integer.valueOf(3));
        assertEquals("<p>Hello Ann, you have 3 new messages.</p>\n",
                     RenderingUtil.getTemplate(cpc, "Welcome", "greeting.jsp", tags).toString());
        // With no client parameter, getTemplatePath resolves News under default/News/aml/html,
        // while getTemplateMostSpecificPath picks the wireless/News/aml/html copy.
        assertEquals(new File(templates, "default/News/aml/html/content.jsp"),
                     RenderingUtil.getTemplatePath(cpc, "News", "content.jsp"));
        assertEquals(new File(templates, "wireless/News/aml/html/content.jsp"),
                     RenderingUtil.getTemplateMostSpecificPath(cpc, "News", "content.jsp"));
        // The empty catch is the expected outcome: a ProviderException thrown for "Missing" either
        // at lookup or at getContent.
        try {
            cpc.getProvider(request, null, "Missing").getContent(request, null);
            fail("a page that does not exist was read");
        } catch (ProviderException e) {
        }
    }

    @Test
    public void requestWithoutSessionStillRenders() throws Exception {
        // Without a session the direct call still renders the same page that the HTTP request
        // returns; the page is trimmed because get trims too.
        HttpServletRequest request = request("Welcome", false);
        String page = new DesktopProviderContext(PROFILE, request)
            .getContent(request, null, null, "Welcome").toString();
        assertEquals(get("provider=Welcome"), page.trim());

        // With a session, the rendered page is also kept in the response buffer entry for the
        // session's token and "/dt", under the channel name "Welcome".
        request = request("Welcome", true);
        page = new DesktopProviderContext(PROFILE, request)
            .getContent(request, null, null, "Welcome").toString();
        assertEquals(page, ResponseBufferService.getInstance().createEntry(SSOTokenManager
            .getInstance().createSSOToken(request), "/dt", request).getCache().get("Welcome"));
    }
}

/*
 * Starts the web application from src/main/webapp in an embedded Jetty server and drives its
 * servlets over HTTP as a browser would. The ordered tests share one server, one cookie-keeping
 * client and the working conf/ folder, so each test depends on the state the earlier ones leave.
 * The send, get and post helpers decode every page as ISO-2022-JP. viewForm scrapes the settings
 * page into form fields, and with edits those fields before they are posted back. The last test
 * changes the password and replaces the client, so the session it had is dropped.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.*;

import jp.pelnerex.mail.Work;

/** W1-W8: the servlets deployed by their own web.xml in Jetty, driven over HTTP like a browser. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebControllerTest {
  Server server;
  String base;
  /**
   * The cookie manager keeps the session between requests, and redirects are followed so each call
   * returns the final page.
   */
  HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  @BeforeAll
  void startJetty() throws Exception {
    // Replaces ./conf with the shipped copy before the server starts, so the first test sees the
    // default settings.
    Work.freshConf();
    // Port 0 lets the system pick a free port, and the real port is read back into base once the
    // server has started.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext ctx = new WebAppContext();
    ctx.setContextPath("/");
    // The basedir property gives the project root; without it, the root is taken to be two folders
    // up from the working folder.
    ctx.setResourceBase(System.getProperty("basedir", "../..") + "/src/main/webapp");
    server.setHandler(ctx);
    server.start();
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
  }

  @AfterAll
  void stopJetty() throws Exception {
    get("SvltMACStop");
    server.stop();
  }

  String send(HttpRequest.Builder b) throws Exception {
    byte[] body = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    // The page bytes are decoded as ISO-2022-JP so the Japanese text can be compared with the
    // expected strings.
    return new String(body, "ISO-2022-JP");
  }

  String get(String page) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + page)));
  }

  String post(String page, List<String[]> form) throws Exception {
    StringBuilder s = new StringBuilder();
    for (String[] f : form) {
      // Names go in as they are, and values are URL-encoded as UTF-8; for example, form("a", "x
      // y", "b", "") becomes "a=x+y&b=".
      s.append(s.length() == 0 ? "" : "&").append(f[0]).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
    }
    return send(HttpRequest.newBuilder(URI.create(base + page))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(s.toString())));
  }

  static List<String[]> form(String... nameValues) {
    List<String[]> form = new ArrayList<>();
    // Takes the arguments in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the last name.
    for (int i = 0; i < nameValues.length; i += 2) form.add(new String[] {nameValues[i], nameValues[i + 1]});
    return form;
  }

  /** The fields a browser would submit from the settings page: text fields and checked radios. */
  List<String[]> viewForm() throws Exception {
    // Group 1 is the input type, group 2 the name, group 3 the optional value and group 4 the
    // checked mark.
    Matcher m = Pattern.compile("<input type=(\\w+)(?: size=50)? name=(\\w+)(?: value=\"([^\"]*)\")?( checked)?>")
        .matcher(get("SvltMACPFView"));
    List<String[]> form = new ArrayList<>();
    while (m.find()) {
      // Keeps every text field, but of the radio buttons only the checked one, just as a browser
      // submits them; a field without a value is sent as empty.
      if (m.group(1).equals("text") || m.group(4) != null) {
        form.add(new String[] {m.group(2), m.group(3) == null ? "" : m.group(3)});
      }
    }
    return form;
  }

  static List<String[]> with(List<String[]> form, String name, String value) {
    for (String[] f : form) {
      // Changes only the first field with that name, and does so in place; if no field has the
      // name, the list is returned unchanged.
      if (f[0].equals(name)) { f[1] = value; break; }
    }
    return form;
  }

  @Test @Order(1)
  void menuWithoutPasswordAsksNoLogin() throws Exception {
    // No password has been set yet, so the menu opens without a login page.
    String menu = get("SvltMACMenu");
    assertTrue(menu.contains("PopMan コントロールメニュー"), menu);
    assertTrue(menu.contains("現在：停止中"));
    for (String link : new String[] {"SvltMACPFView", "SvltMACStart", "SvltMACStop", "SvltMACLog", "SvltMACPasswdChg"}) {
      assertTrue(menu.contains("<a href=\"" + link + "\">"), link);
    }
    assertTrue(menu.contains("PopMan  Ver 1.01"));
  }

  @Test @Order(2)
  void settingsViewShowsEveryFile() throws Exception {
    String view = get("SvltMACPFView");
    assertTrue(view.contains("name=intervalsec value=\"60\""), view);
    assertTrue(view.contains("name=pophost value=\"localhost:3110\""));
    assertTrue(view.contains("name=smtpuser value=\"popman@localhost\""));
    assertTrue(view.contains("name=startstoppassword value=\"forward-onoff\""));
    assertTrue(view.contains("name=cmdfromaddr value=\"owner@localhost\""));
    assertTrue(view.contains("name=useapop value=\"false\" checked"));
    assertTrue(view.contains("<input type=submit value=\"更新\">"));
  }

  @Test @Order(3)
  void settingsUpdateWritesTheFilesAndReloads() throws Exception {
    // Changes three fields, each of which is kept in a different properties file that the update
    // must write.
    List<String[]> form = with(with(with(viewForm(), "intervalsec", "30"), "useapop", "true"),
        "needforwardfrom", "alice@example.com");
    assertTrue(post("SvltMACPFUpdate", form).contains("設定変更は正常に終了しました。"));
    String dir = "conf/MAController/webif/";
    assertTrue(Work.read(dir + "jp.pelnerex.mail.MailAgentController.properties").contains("intervalSec=30"));
    assertTrue(Work.read(dir + "receiver/jp.pelnerex.mail.MailReceiver.properties").contains("useAPOPFlg=true"));
    assertTrue(Work.read(dir + "MA_forward/jp.pelnerex.mail.MailAgent_Forward.properties")
        .contains("needForwardFrom.0=alice@example.com"));
    assertTrue(get("SvltMACPFView").contains("name=useapop value=\"true\" checked"));

    // A value that is not a number for the interval must give the error page rather than the
    // success message.
    String error = post("SvltMACPFUpdate", with(viewForm(), "intervalsec", "abc"));
    assertTrue(error.contains("エラー内容") && error.contains("パラメータの設定に失敗しました。"), error);
    // Puts the interval and APOP flag back so the later tests start from the same settings.
    assertTrue(post("SvltMACPFUpdate", with(with(viewForm(), "intervalsec", "30"), "useapop", "false"))
        .contains("設定変更は正常に終了しました。"));
  }

  @Test @Order(4)
  void startStopAndWhatRunningRefuses() throws Exception {
    // The form is read while the controller is stopped; once it is running, the page offers no
    // submit button.
    List<String[]> form = viewForm();
    assertTrue(get("SvltMACStart").contains("起動に成功しました。"));
    assertTrue(get("SvltMACStart").contains("すでに起動しています。"));
    assertTrue(get("SvltMACMenu").contains("現在：起動中"));
    String view = get("SvltMACPFView");
    assertTrue(view.contains("起動中なので、確認のみ行えます。"));
    assertFalse(view.contains("type=submit"));
    assertTrue(post("SvltMACPFUpdate", form).contains("現在、起動中です。設定変更は行えません。"));
    assertTrue(get("SvltMACStop").contains("停止に成功しました。"));
    assertTrue(get("SvltMACStop").contains("すでに停止しています。"));
    assertTrue(get("SvltMACMenu").contains("現在：停止中"));
  }

  @Test @Order(5)
  void logInfoAndErrorPages() throws Exception {
    String log = get("SvltMACLog");
    assertTrue(log.contains("ログ確認") && log.contains("[MAController] loading COMPLETE !"), log);
    // The info and error pages repeat the last messages set by the stop requests in the previous
    // test.
    assertTrue(get("SvltMACInfo").contains("<blockquote>停止に成功しました。</blockquote>"));
    assertTrue(get("SvltMACError").contains("<blockquote>すでに停止しています。</blockquote>"));
  }

  @Test @Order(6)
  void passwordChangeThenLogin() throws Exception {
    assertTrue(post("SvltMACPasswdChgDo", form("oldpasswd", "wrong", "newpasswd1", "a", "newpasswd2", "a"))
        .contains("現在のパスワードが違います"));
    assertTrue(post("SvltMACPasswdChgDo", form("oldpasswd", "", "newpasswd1", "a", "newpasswd2", "b"))
        .contains("２つの新しいパスワードが、違っています"));
    assertTrue(post("SvltMACPasswdChgDo", form("oldpasswd", "", "newpasswd1", "secret", "newpasswd2", "secret"))
        .contains("パスワードの変更に成功しました。"));
    assertTrue(Work.read("conf/webif.properties").contains("passwd=secret"));

    // A new client with an empty cookie manager has no session, so every page must now demand a
    // login.
    http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    for (String page : new String[] {"SvltMACMenu", "SvltMACPFView", "SvltMACPFUpdate", "SvltMACStart",
        "SvltMACStop", "SvltMACLog", "SvltMACInfo", "SvltMACError", "SvltMACPasswdChg", "SvltMACPasswdChgDo"}) {
      assertTrue(get(page).contains("コントローラ　ログイン"), page);
    }
    String login = post("SvltMACLoginDo", form("passwd", "wrong"));
    assertTrue(login.contains("<font color=\"#FF0000\">\nパスワードが違います"), login);
    assertTrue(post("SvltMACLoginDo", form("passwd", "secret")).contains("コントロールメニュー"));
    assertTrue(get("SvltMACPasswdChg").contains("新しいパスワード"));
  }
}

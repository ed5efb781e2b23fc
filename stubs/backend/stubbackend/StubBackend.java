/*
 * Stub backend: a small working stand-in for the money-transfer app's backend server, which is not
 * available. It answers the app's JSON API (t/<table> sync and save, the a/ account calls, txdata,
 * redeem_promocode, t/sig, t/bins, address look-up and the competitor rates page) from memory.
 * SMS and email are never sent: each is printed and kept in an outbox. Server data (srvdata, promo
 * codes, BIN table, GB addresses) comes from data.json beside this class, the rates page from
 * rates.html.
 */
package stubbackend;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unchecked")
public final class StubBackend {
  /** A transfer shows as processing this long, then as delivered. */
  private static final long DELIVERY_MS = 3000;
  private static final long REFRESH_SECONDS = 2;
  private static final String[] USER_TABLES = {"recipients", "paymentmethods", "promotions", "transactions", "txdata"};

  private final HttpServer server;
  private final JSONObject data;
  private final JSONObject srvdata;
  private final String ratesPage;
  private final List<String> outbox = new CopyOnWriteArrayList<String>();
  private volatile boolean maintenance;
  private final SecureRandom random = new SecureRandom();
  private long lastStamp;
  private long lastId;

  private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
  private final Map<String, Long> sessions = new HashMap<String, Long>();
  private final Map<String, Map<Long, JSONObject>> tables = new HashMap<String, Map<Long, JSONObject>>();
  /** Full bank account numbers by r_id; the synced row only has the censored form. */
  private final Map<Long, String> accountNumbers = new HashMap<Long, String>();

  /** A user: the synced users row plus what the server keeps to itself. */
  private static final class Account {
    JSONObject row;
    String salt, hash, smsCode, resetCode, dob, ssn4, gender, cvv, cardLast4;
    boolean mobileVerified;
    long idPhotoSize = -1;
    Object signature;
    final Set<String> devices = new HashSet<String>();
    final Set<String> redeemed = new HashSet<String>();

    Long uid() { return (Long) row.get("u_id"); }
    boolean checks(String password) { return password != null && hash != null && hash.equals(hash(salt, password)); }
    String str(String key) { return (String) row.get(key); }
  }

  /** An error answer: status with a StandardUserError body {code, message}. */
  private static final class ApiError extends RuntimeException {
    final int status;
    final JSONObject body;

    ApiError(int status, String code, String message) {
      super(message);
      this.status = status;
      this.body = obj("code", code, "message", message);
    }
  }

  /** A non-JSON or non-200 answer. */
  private static final class Resp {
    final int status;
    final String type, body;

    Resp(int status, String type, String body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  private StubBackend(int port) throws IOException {
    data = (JSONObject) JSONValue.parse(resource("data.json"));
    srvdata = (JSONObject) data.get("srvdata");
    srvdata.put("sd_id", 1L);
    touch(srvdata);
    ratesPage = resource("rates.html").replace("__RATES__", JSONValue.toJSONString(srvdata.get("rates")));
    for (String t : USER_TABLES) tables.put(t, new LinkedHashMap<Long, JSONObject>());
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", ex -> handle(ex));
    server.start();
  }

  // ---- public API ----

  /** Starts a backend on 127.0.0.1; port 0 picks a free port. */
  public static StubBackend start(int port) {
    try {
      return new StubBackend(port);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getHostURI() {
    return "http://127.0.0.1:" + getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  /** Every SMS and email "sent" so far, oldest first (a live, read-only view). */
  public List<String> getOutbox() {
    return Collections.unmodifiableList(outbox);
  }

  /** While on, every request answers 503. */
  public void setMaintenance(boolean on) {
    maintenance = on;
  }

  public static void main(String[] args) {
    int port = 5000;
    boolean maint = false;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
      else if (args[i].equals("--maintenance")) maint = true;
      else {
        System.err.println("usage: StubBackend [--port N] [--maintenance]");
        System.exit(2);
      }
    }
    StubBackend backend = start(port);
    backend.setMaintenance(maint);
    System.out.println("Stub backend listening on " + backend.getHostURI() + (maint ? " (maintenance)" : ""));
  }

  // ---- HTTP plumbing ----

  /** One request as the handlers see it: path without slashes, query and form fields, session. */
  private final class Req {
    final String path, type;
    final boolean post;
    final byte[] body;
    final Map<String, String> params = new HashMap<String, String>();
    String sid;
    Account user;

    Req(HttpExchange ex) throws IOException {
      path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
      post = ex.getRequestMethod().equalsIgnoreCase("POST");
      body = readAll(ex.getRequestBody());
      String t = ex.getRequestHeaders().getFirst("Content-Type");
      type = t == null ? "" : t;
      parseForm(ex.getRequestURI().getRawQuery());
      if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8));
      List<String> auth = ex.getRequestHeaders().get("Authorization");
      if (auth != null) for (String h : auth) {
        if (!h.startsWith("Basic ")) continue;
        String cred;
        try {
          cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
          continue;
        }
        String s = cred.substring(cred.indexOf(':') + 1);
        Long uid = sessions.get(s);
        if (uid != null && user == null) {
          sid = s;
          user = accounts.get(uid);
        }
      }
    }

    private void parseForm(String form) throws IOException {
      if (form == null || form.isEmpty()) return;
      for (String pair : form.split("&")) {
        int eq = pair.indexOf('=');
        String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
        params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
      }
    }

    String param(String name) {
      return params.get(name);
    }

    /** The form field "object", a JSON object (DB.Table.save). */
    JSONObject object() {
      Object o = JSONValue.parse(String.valueOf(param("object")));
      if (!(o instanceof JSONObject)) throw new ApiError(400, "bad-request", "The request is missing its object.");
      return (JSONObject) o;
    }

    /** The session's user, or a 401. */
    Account account() {
      if (user == null) throw new ApiError(401, "not-logged-in", "You're not logged in. Please log in again.");
      return user;
    }
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    int status = 200;
    String type = "application/json", body;
    try {
      Req r = new Req(ex);
      if (maintenance) throw new ApiError(503, "maintenance", "We're down for maintenance. Please try again soon.");
      deliverDue();
      Object out = route(r);
      if (out instanceof Resp) {
        status = ((Resp) out).status;
        type = ((Resp) out).type;
        body = ((Resp) out).body;
      } else {
        body = JSONValue.toJSONString(out);
      }
    } catch (ApiError e) {
      status = e.status;
      body = e.body.toJSONString();
    } catch (RuntimeException e) {
      e.printStackTrace();
      status = 500;
      body = obj("code", "server-error", "message", String.valueOf(e)).toJSONString();
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    OutputStream os = ex.getResponseBody();
    os.write(bytes);
    os.close();
  }

  private Object route(Req r) {
    String p = r.path;
    if (p.equals("rates")) return new Resp(200, "text/html", ratesPage);
    if (p.startsWith("t/bins/")) return bin(p.substring(7));
    if (p.equals("address/gb/suggest")) return suggest(r.param("input"));
    if (p.equals("address/gb/fill")) return fill(r.param("place_id"));
    if (p.equals("a/login")) return login(r);
    if (p.equals("a/forgot")) return forgot(r);
    if (p.equals("a/check_reset_token")) {
      resetAccount(r);
      return obj("result", "ok");
    }
    if (p.equals("a/reset_password_api")) return resetPassword(r);
    if (p.equals("t/users") && r.post) return signup(r);
    if (p.startsWith("t/") && !r.post) return sync(r, p.substring(2));
    Account a = r.account();
    if (p.equals("txdata")) return obj("txdata", withBalance(rowsOf("txdata", a, -1), a));
    if (p.equals("a/verify_sms")) {
      if (a.smsCode == null || !a.smsCode.equals(r.param("code"))) throw wrongCode();
      a.mobileVerified = true;
      a.smsCode = null;
      return obj("result", "ok");
    }
    if (p.equals("a/reverify_sms")) {
      sendSms(a);
      return obj("result", "ok");
    }
    if (p.equals("a/reverify_email")) {
      send("Email to " + a.str("email") + ": Please confirm your email address by replying to this message.");
      return obj("result", "ok");
    }
    if (p.equals("a/save_id")) return saveId(r, a);
    if (p.equals("a/redeem_promocode")) return redeem(r, a);
    if (p.equals("t/recipients")) return recipient(r.object(), a);
    if (p.equals("t/paymentmethods")) return paymentMethod(r.object(), a);
    if (p.equals("t/transactions")) return transaction(r.object(), a);
    if (p.equals("t/id_photos")) {
      a.idPhotoSize = partSize(r, "file");
      if (a.idPhotoSize < 0) throw new ApiError(400, "no-file", "The photo is missing.");
      // A received ID photo raises the daily limit.
      a.row.put("limits", obj("day", 3000L));
      touch(a.row);
      return obj("result", obj("size", a.idPhotoSize));
    }
    if (p.equals("t/sig")) {
      a.signature = JSONValue.parse(new String(r.body, StandardCharsets.UTF_8));
      a.row.put("send_signature", false);
      touch(a.row);
      return obj("result", "ok");
    }
    throw new ApiError(404, "not-found", "Not found: " + p);
  }

  // ---- tables ----

  /** GET t/<table>?q={"when_updated__gt": ms}: rows changed since then, the session user's own. */
  private JSONObject sync(Req r, String table) {
    long since = -1;
    Object q = JSONValue.parse(String.valueOf(r.param("q")));
    if (q instanceof JSONObject && num(((JSONObject) q).get("when_updated__gt")) != null)
      since = num(((JSONObject) q).get("when_updated__gt"));
    JSONArray rows = new JSONArray();
    if (table.equals("srvdata")) {
      JSONObject row = r.user == null ? srvdata : srvdataFor(r.user);
      if ((Long) row.get("when_updated") > since) rows.add(row);
    } else if (table.equals("users")) {
      Account a = r.account();
      if ((Long) a.row.get("when_updated") > since) rows.add(a.row);
    } else if (tables.containsKey(table)) {
      rows.addAll(rowsOf(table, r.account(), since));
    } else {
      throw new ApiError(404, "not-found", "No table " + table);
    }
    return obj(table, rows);
  }

  /** srvdata as a logged-in user gets it: the invite texts carry the user's own promo code, and
   *  the row counts as changed since the user's row last changed (so a copy fetched before login is replaced). */
  private JSONObject srvdataFor(Account a) {
    JSONObject row = new JSONObject(srvdata), invite = new JSONObject();
    for (Map.Entry<Object, Object> e : ((Map<Object, Object>) srvdata.get("invite")).entrySet())
      invite.put(e.getKey(), String.valueOf(e.getValue()).replace("{promo_code}", a.str("promo_code")));
    row.put("invite", invite);
    row.put("when_updated", Math.max((Long) srvdata.get("when_updated"), (Long) a.row.get("when_updated")));
    return row;
  }

  private JSONArray rowsOf(String table, Account a, long since) {
    JSONArray out = new JSONArray();
    for (JSONObject row : tables.get(table).values())
      if (a.uid().equals(row.get("u_id")) && (Long) row.get("when_updated") > since) out.add(row);
    return out;
  }

  /** GET txdata's rows, each with the user's balance while there is one: the promo credit that no transfer has used yet. */
  private JSONArray withBalance(JSONArray rows, Account a) {
    BigDecimal credit = BigDecimal.ZERO;
    for (Object promo : rowsOf("promotions", a, -1))
      if (((JSONObject) promo).get("tx_id") == null) credit = credit.add(dec(((JSONObject) promo).get("amount")));
    JSONArray out = new JSONArray();
    for (Object row : rows) {
      JSONObject copy = new JSONObject((JSONObject) row);
      if (credit.signum() > 0) copy.put("me_balance", obj("amount", credit.toPlainString(), "country", "us"));
      out.add(copy);
    }
    return out;
  }

  /** The user's row of that table with that id, or null. */
  private JSONObject own(String table, Long id, Account a) {
    JSONObject row = id == null ? null : tables.get(table).get(id);
    return row != null && a.uid().equals(row.get("u_id")) ? row : null;
  }

  private JSONObject put(String table, long id, JSONObject row) {
    tables.get(table).put(id, row);
    return touch(row);
  }

  /** Every stored change gets a new, strictly increasing when_updated. */
  private JSONObject touch(JSONObject row) {
    lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
    row.put("when_updated", lastStamp);
    return row;
  }

  private long id() {
    return ++lastId;
  }

  // ---- accounts and sessions ----

  /** POST t/users: sign up, re-submit a sign-up (with the session user's u_id), or meet an existing account. */
  private JSONObject signup(Req r) {
    JSONObject o = r.object();
    String email = str(o, "email"), password = str(o, "password"), mobile = str(o, "mobile");
    Long uid = num(o.get("u_id"));
    Account a = uid == null ? null : r.account();
    Account existing = byEmail(email);
    if (a != null && !uid.equals(a.uid())) throw new ApiError(401, "not-logged-in", "You're not logged in. Please log in again.");
    if (a == null && existing != null && existing.checks(password)) {
      sendSms(existing);
      return obj("result", obj("needs_2fa", true, "mobile", existing.str("mobile")));
    }
    if (existing != null && existing != a)
      throw new ApiError(482, "account-exists", "An account with this email already exists. Please log in.");
    if (trim(str(o, "name")).isEmpty() || email == null || !email.contains("@") || trim(password).isEmpty() || trim(mobile).isEmpty())
      throw new ApiError(400, "missing-field", "Please enter your name, mobile number, email and password.");
    String sid = r.sid;
    if (a == null) {
      a = new Account();
      a.row = obj("u_id", id(), "promo_code", newPromoCode(str(o, "name")), "limits", obj("day", 1000L),
          "send_signature", true, "enter_promo_code_option_available", true);
      accounts.put(a.uid(), a);
      sid = newSession(a);
    }
    if (!mobile.equals(a.str("mobile"))) a.mobileVerified = false;
    for (String k : new String[] {"name", "email", "mobile", "mobile_country"}) a.row.put(k, o.get(k));
    a.row.put("name", trim(str(o, "name")));
    a.row.put("default_country_code", o.get("mobile_country"));
    setPassword(a, password);
    trust(a, str(o, "device_id"));
    touch(a.row);
    sendSms(a);
    return obj("result", obj("s_id", sid, "u_id", a.uid(), "verify_sms", true));
  }

  /** a/login by email or mobile; untrusted devices go through SMS or a challenge first. */
  private JSONObject login(Req r) {
    String who = r.param("email_or_mobile");
    if (who == null) who = r.param("email") != null ? r.param("email") : r.param("mobile");
    Account a = who == null ? null : who.contains("@") ? byEmail(who) : byMobile(who);
    if (a == null || !a.checks(r.param("password")))
      throw new ApiError(400, "wrong-credentials", "Incorrect email, mobile number or password.");
    String device = r.param("device_id"), code = r.param("code"), answer = r.param("challenge_response");
    if (device == null || !a.devices.contains(device)) {
      if (code != null) {
        if (!code.equals(a.smsCode)) throw wrongCode();
        a.smsCode = null;
      } else if (answer != null) {
        if (!challengeAnswered(a, r.param("challenge_type"), answer))
          throw new ApiError(400, "wrong-answer", "That answer is not correct.");
      } else if (a.mobileVerified || (a.dob == null && a.cvv == null)) {
        sendSms(a);
        return obj("result", obj("needs_2fa", true, "mobile", a.str("mobile")));
      } else if (a.dob != null) {
        return obj("result", obj("challenge", "Please enter your date of birth (MM/DD/YY).",
            "challenge_title", "Verify your identity", "challenge_type", "dob"));
      } else {
        return obj("result", obj("challenge", "Please enter the CVC of your card ending in " + a.cardLast4 + ".",
            "challenge_title", "Verify your card", "challenge_type", "braintree_cvc"));
      }
      trust(a, device);
    }
    return obj("result", obj("s_id", newSession(a), "u_id", a.uid()));
  }

  /** dob: MMDDYY (or MMDDYYYY) in any punctuation; braintree_cvc: a card nonce carrying the saved card's CVV. */
  private static boolean challengeAnswered(Account a, String type, String answer) {
    if ("dob".equals(type) && a.dob != null) {
      String d = answer.replaceAll("[^0-9]", "");
      return d.equals(a.dob) || (d.length() == 8 && (d.substring(0, 4) + d.substring(6)).equals(a.dob));
    }
    if ("braintree_cvc".equals(type) && a.cvv != null) {
      // A real Braintree nonce carries no CVV for the server to compare. Here the answer passes
      // only when it splits into at least four "|" fields, starts with "nonce" and has a fourth
      // field equal to the CVV saved from the last card added. For example,
      // "nonce|4111111111111111|12/30|123" passes when the saved CVV is "123".
      String[] nonce = answer.split("\\|", -1);
      return nonce.length > 3 && nonce[0].equals("nonce") && !a.cvv.isEmpty() && a.cvv.equals(nonce[3]);
    }
    return false;
  }

  /** a/forgot: a code by SMS to a verified mobile when asked for, else a mail with a link and the code. */
  private JSONObject forgot(Req r) {
    Account a = byEmail(r.param("email"));
    if (a == null) return obj("result", "error", "text", "We couldn't find an account with that email address.");
    a.resetCode = code();
    if ("1".equals(r.param("use_sms")) && a.mobileVerified) {
      send("SMS to " + a.str("mobile") + ": " + a.resetCode);
      return obj("result", "ok", "method", "mobile", "mobile", a.str("mobile"));
    }
    try {
      send("Email to " + a.str("email") + ": Reset your password at " + getHostURI() + "reset_password?email="
          + URLEncoder.encode(a.str("email"), "UTF-8") + " with the code " + a.resetCode);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return obj("result", "ok", "method", "email");
  }

  /** The account whose pending reset code the request carries, or a 400. */
  private Account resetAccount(Req r) {
    Account a = byEmail(r.param("email"));
    if (a == null || a.resetCode == null || !a.resetCode.equals(r.param("code"))) throw wrongCode();
    return a;
  }

  private JSONObject resetPassword(Req r) {
    Account a = resetAccount(r);
    if (trim(r.param("password")).length() < 8)
      throw new ApiError(400, "weak-password", "Your password must be at least 8 characters.");
    setPassword(a, r.param("password"));
    a.resetCode = null;
    trust(a, r.param("device_id"));
    return obj("s_id", newSession(a), "u_id", a.uid());
  }

  private String newSession(Account a) {
    String sid = new BigInteger(1, bytes(16)).toString(16);
    sessions.put(sid, a.uid());
    return sid;
  }

  private static void trust(Account a, String device) {
    if (device != null) a.devices.add(device);
  }

  private Account byEmail(String email) {
    for (Account a : accounts.values()) if (email != null && email.trim().equalsIgnoreCase(a.str("email"))) return a;
    return null;
  }

  /** By mobile: the same digits, or the national digits without a leading 0. */
  private Account byMobile(String mobile) {
    String d = mobile.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    for (Account a : accounts.values()) {
      String m = String.valueOf(a.str("mobile")).replaceAll("[^0-9]", "");
      if (d.length() >= 7 && m.endsWith(d)) return a;
    }
    return null;
  }

  private void setPassword(Account a, String password) {
    a.salt = new BigInteger(1, bytes(8)).toString(16);
    a.hash = hash(a.salt, password);
  }

  private static String hash(String salt, String password) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      return new BigInteger(1, md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8))).toString(16);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private String newPromoCode(String name) {
    String base = trim(name).split("\\s+")[0].toUpperCase().replaceAll("[^A-Z]", "");
    base = base.isEmpty() ? "FRIEND" : base.substring(0, Math.min(6, base.length()));
    while (true) {
      String code = base + (10 + random.nextInt(90));
      if (promoOwner(code) == null && !promoCodes().containsKey(code)) return code;
    }
  }

  private Account promoOwner(String code) {
    for (Account a : accounts.values()) if (code.equalsIgnoreCase(a.str("promo_code"))) return a;
    return null;
  }

  private JSONObject promoCodes() {
    return (JSONObject) data.get("promo_codes");
  }

  // ---- messages ----

  private void sendSms(Account a) {
    a.smsCode = code();
    send("SMS to " + a.str("mobile") + ": " + a.smsCode);
  }

  private void send(String message) {
    System.out.println(message);
    outbox.add(message);
  }

  private String code() {
    return String.format("%04d", random.nextInt(10000));
  }

  private static ApiError wrongCode() {
    return new ApiError(400, "wrong-code", "That code is not correct.");
  }

  // ---- identity, promotions ----

  /** a/save_id: official name, date of birth (MMddyy), gender, SSN's last four, checked against the ID country. */
  private Object saveId(Req r, Account a) {
    JSONObject country = country(r.param("id_country"));
    List<String> fields = country == null || country.get("id_fields") == null
        ? Collections.<String>emptyList() : (List<String>) country.get("id_fields");
    String official = trim(r.param("official_name")), dob = trim(r.param("dob")).replaceAll("[^0-9]", "");
    String gender = trim(r.param("official_gender")).toLowerCase(), ssn = trim(r.param("ssn")).replaceAll("[^0-9]", "");
    if (official.isEmpty()) throw new ApiError(400, "missing-field", "Please enter your full legal name.");
    if (fields.contains("dob") && !dob.matches("\\d{6}"))
      throw new ApiError(400, "missing-field", "Please enter your date of birth.");
    if (fields.contains("gender") && !gender.matches("[mf]"))
      throw new ApiError(400, "missing-field", "Please enter your legal gender.");
    if (!sharesWord(official, a.str("name")))
      throw new ApiError(485, "name-mismatch", "The name you entered doesn't match your account name. Please take a photo of your ID so we can check it.");
    a.row.put("official_name", official);
    touch(a.row);
    if (!dob.isEmpty()) a.dob = dob;
    if (!gender.isEmpty()) a.gender = gender;
    if (ssn.length() >= 4) a.ssn4 = ssn.substring(ssn.length() - 4);
    JSONObject out = obj("result", obj("user", a.row));
    if (fields.contains("ssn") && ssn.isEmpty()) {
      out.put("id_photo_required_popup_text", srvdata.get("id_required"));
      out.put("id_photo_screen_text", srvdata.get("photo_text_flow"));
      return new Resp(201, "application/json", out.toJSONString());
    }
    return out;
  }

  private static boolean sharesWord(String a, String b) {
    Set<String> words = new HashSet<String>(Arrays.asList(a.toLowerCase().split("[^\\p{L}]+")));
    for (String w : String.valueOf(b).toLowerCase().split("[^\\p{L}]+")) if (!w.isEmpty() && words.contains(w)) return true;
    return false;
  }

  /** a/redeem_promocode: another user's code or one from the data, each once per user, never one's own. */
  private JSONObject redeem(Req r, Account a) {
    String code = trim(r.param("code")).toUpperCase();
    if (code.equalsIgnoreCase(a.str("promo_code"))) throw new ApiError(400, "own-code", "You can't use your own promo code.");
    Long amount = num(promoCodes().get(code));
    if (amount == null && promoOwner(code) != null) amount = num(data.get("referral_credit"));
    if (amount == null) throw new ApiError(400, "invalid-code", "That promo code isn't valid.");
    if (!a.redeemed.add(code)) throw new ApiError(400, "already-redeemed", "You've already used this promo code.");
    long id = id();
    JSONObject row = obj("promo_id", id, "u_id", a.uid(), "code", code, "amount", amount,
        "description", "$" + amount + " credit from promo code " + code);
    return obj("result", put("promotions", id, row));
  }

  // ---- recipients, cards, transfers ----

  /** POST t/recipients: a mobile or bank recipient, created or (with the user's r_id) updated. */
  private JSONObject recipient(JSONObject o, Account a) {
    Long rid = num(o.get("r_id"));
    JSONObject old = own("recipients", rid, a);
    if (rid != null && old == null) throw new ApiError(400, "not-found", "No such recipient.");
    String name = trim(str(o, "name")).replaceAll("\\s+", " ");
    if (name.split(" ").length < 2) throw invalid("invalid_name");
    JSONObject row = obj("u_id", a.uid(), "name", name);
    String account = null;
    if ("bank".equals(o.get("money_type"))) {
      String iso2 = str(o, "bank_country_iso2") != null ? str(o, "bank_country_iso2") : old == null ? null : str(old, "bank_country_iso2");
      JSONObject country = country(iso2), bank = null;
      if (country != null && country.get("banks") != null)
        for (Object b : (List<Object>) country.get("banks"))
          if (((JSONObject) b).get("id").equals(o.get("bank_code"))) bank = (JSONObject) b;
      if (bank == null) throw invalid("invalid_bank");
      account = str(o, "bank_account_number");
      if (account == null && old != null && bank.get("id").equals(old.get("bank_code"))) account = accountNumbers.get(rid);
      Long length = num(bank.get("number_length"));
      if (account == null || !account.matches("[0-9]{7,}") || (length != null && account.length() != length))
        throw invalid("invalid_account_number");
      row.put("money_type", "bank");
      row.put("bank_code", bank.get("id"));
      row.put("bank_country_iso2", country.get("iso2"));
      row.put("bank_account_censored", "•••" + account.substring(account.length() - 4));
    } else {
      row.put("money_type", "mobile");
      row.put("mobile", receivingMobile(str(o, "mobile")));
    }
    long id = rid != null ? rid : id();
    row.put("r_id", id);
    if (account != null) accountNumbers.put(id, account);
    return obj("result", put("recipients", id, row));
  }

  /** A valid E.164 number of a country that receives to mobile, matching its ok_pn_pattern; else invalid_mobile. */
  private String receivingMobile(String mobile) {
    try {
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber n = util.parse(String.valueOf(mobile), "ZZ");
      String e164 = util.format(n, PhoneNumberUtil.PhoneNumberFormat.E164);
      String region = util.getRegionCodeForNumber(n);
      JSONObject c = region == null ? null : country(region.toLowerCase());
      boolean receives = c != null && Boolean.TRUE.equals(c.containsKey("can_receive_mobile") ? c.get("can_receive_mobile") : c.get("receive"));
      String pattern = c == null ? null : str(c, "ok_pn_pattern");
      if (util.isValidNumber(n) && receives && (pattern == null || e164.matches(pattern))) return e164;
    } catch (NumberParseException e) {
      // falls through to the error
    }
    throw invalid("invalid_mobile");
  }

  /** A recipient error: its message is a key of srvdata validation_errors. */
  private static ApiError invalid(String key) {
    return new ApiError(400, key, key);
  }

  /** POST t/paymentmethods: a card from a stand-in nonce "nonce|number|expiry|cvv", with country and address. */
  private JSONObject paymentMethod(JSONObject o, Account a) {
    String nonce = str(o, "nonce"), country = trim(str(o, "country")).toLowerCase();
    if (nonce == null || !nonce.startsWith("nonce|"))
      throw new ApiError(400, "invalid-card", "We couldn't read your card details. Please try again.");
    if (country(country) == null) throw new ApiError(400, "invalid-country", "Please choose the country your card is from.");
    Long pid = num(o.get("p_id"));
    if (pid != null && own("paymentmethods", pid, a) == null) throw new ApiError(400, "not-found", "No such card.");
    // Unlike a real Braintree payment method nonce, which is an opaque token from which the server
    // can't read the card, this one is split on "|" and its fields are read directly. Parts[1]
    // gives the card number, whose last four digits are kept. Parts[3] gives the CVV, which the
    // login challenge later checks.
    String[] parts = nonce.split("\\|", -1);
    String number = parts[1], last4 = number.length() >= 4 ? number.substring(number.length() - 4) : str(o, "last4");
    long id = pid != null ? pid : id();
    JSONObject row = obj("p_id", id, "u_id", a.uid(), "last4", last4, "country", country);
    for (String k : new String[] {"address_line", "city", "postal_code"}) if (o.get(k) != null) row.put(k, o.get(k));
    a.cvv = parts.length > 3 ? parts[3] : "";
    a.cardLast4 = last4;
    return obj("result", put("paymentmethods", id, row));
  }

  /** POST t/transactions: a new transfer (password, recipient, card, amount checked), or {tx_id, is_hidden}. */
  private JSONObject transaction(JSONObject o, Account a) {
    Long txId = num(o.get("tx_id"));
    if (txId != null) {
      JSONObject tx = own("transactions", txId, a);
      if (tx == null) throw new ApiError(404, "not-found", "No such transfer.");
      if (Boolean.TRUE.equals(o.get("is_hidden")))
        for (JSONObject row : new JSONObject[] {tx, tables.get("txdata").get(ufid(txId))}) {
          row.put("is_hidden", true);
          touch(row);
        }
      return obj("result", obj("tx_id", txId));
    }
    if (!a.checks(str(o, "password"))) throw new ApiError(400, "wrong-pin", "Incorrect password.");
    JSONObject recipient = own("recipients", num(o.get("r_id")), a);
    if (recipient == null) throw new ApiError(400, "invalid-recipient", "Please choose a recipient.");
    if (own("paymentmethods", num(o.get("p_id")), a) == null)
      throw new ApiError(481, "update-card", "Please add a payment card or update your card details.");
    String sendCurrency = str(o, "send_currency"), receiveCurrency = str(o, "receive_currency");
    JSONObject from = countryWithCurrency(sendCurrency, "send"), to = countryWithCurrency(receiveCurrency, "receive");
    BigDecimal send = dec(o.get("send_amount")), receive = dec(o.get("receive_amount")), rate = rate(sendCurrency, receiveCurrency);
    if (from == null || to == null || rate == null || send == null || send.signum() <= 0 || receive == null)
      throw new ApiError(400, "invalid-amount", "Please enter an amount to send.");
    int scale = Math.max(0, new BigDecimal(str(to, "currencyQuant")).stripTrailingZeros().scale());
    // The app adds each credit to the already cut amount and cuts again; accept that and the one-step sum.
    BigDecimal stepwise = send.multiply(rate).setScale(scale, RoundingMode.DOWN), credit = BigDecimal.ZERO;
    List<JSONObject> promos = new ArrayList<JSONObject>();
    if (o.get("promos_applied") instanceof List) for (Object pid : (List<Object>) o.get("promos_applied")) {
      JSONObject promo = own("promotions", num(pid), a);
      if (promo == null || promo.get("tx_id") != null) throw new ApiError(400, "invalid-promo", "That credit has already been used.");
      BigDecimal amount = dec(promo.get("amount"));
      credit = credit.add(amount);
      stepwise = stepwise.add(amount.multiply(rate)).setScale(scale, RoundingMode.DOWN);
      promos.add(promo);
    }
    BigDecimal oneStep = send.add(credit).multiply(rate).setScale(scale, RoundingMode.DOWN);
    if (receive.compareTo(stepwise) != 0 && receive.compareTo(oneStep) != 0)
      throw new ApiError(480, "rates-changed", "The exchange rate has changed. Please check the new amount and try again.");

    long id = id(), now = System.currentTimeMillis();
    JSONObject tx = new JSONObject(o);
    tx.remove("password");
    tx.remove("_rowid");
    tx.put("tx_id", id);
    tx.put("u_id", a.uid());
    tx.put("when_created", now);
    tx.put("status", "Processing");
    put("transactions", id, tx);
    for (JSONObject promo : promos) {
      promo.put("tx_id", id);
      touch(promo);
    }
    JSONObject row = obj("ufid", ufid(id), "tx_id", id, "u_id", a.uid(), "when_created", now, "when_status_changed", now,
        "title", "To " + recipient.get("name"), "description", "Processing",
        "me", obj("amount", send.negate().toPlainString(), "country", from.get("iso2")),
        "them", obj("amount", receive.toPlainString(), "country", to.get("iso2")),
        "is_processing", true, "refresh", REFRESH_SECONDS);
    put("txdata", ufid(id), row);
    return obj("result", obj("tx_id", id));
  }

  private static long ufid(long txId) {
    return Long.parseLong("T" + txId, 36);
  }

  /** Transfers older than DELIVERY_MS turn from processing to delivered. */
  private void deliverDue() {
    long now = System.currentTimeMillis();
    for (JSONObject row : tables.get("txdata").values()) {
      if (!Boolean.TRUE.equals(row.get("is_processing")) || now - (Long) row.get("when_created") < DELIVERY_MS) continue;
      row.put("is_processing", false);
      row.remove("refresh");
      row.put("description", "Delivered");
      row.put("when_status_changed", now);
      touch(row);
      JSONObject tx = tables.get("transactions").get(row.get("tx_id"));
      tx.put("status", "Delivered");
      touch(tx);
    }
  }

  // ---- look-ups from the data ----

  private JSONObject country(String iso2) {
    for (Object c : (List<Object>) srvdata.get("country_data"))
      if (((JSONObject) c).get("iso2").equals(iso2)) return (JSONObject) c;
    return null;
  }

  /** The first country with that currency that can send ("send") or receive ("receive"). */
  private JSONObject countryWithCurrency(String currency, String role) {
    for (Object c : (List<Object>) srvdata.get("country_data")) {
      JSONObject country = (JSONObject) c;
      if (country.get("currency").equals(currency) && Boolean.TRUE.equals(country.get(role))) return country;
    }
    return null;
  }

  private BigDecimal rate(String from, String to) {
    Object rates = ((JSONObject) srvdata.get("rates")).get(from);
    return rates instanceof JSONObject ? dec(((JSONObject) rates).get(to)) : null;
  }

  /** GET t/bins/<bin>: the country of the longest matching prefix in the data's BIN table. */
  private JSONObject bin(String bin) {
    JSONObject bins = (JSONObject) data.get("bins");
    String best = null;
    for (Object prefix : bins.keySet())
      if (bin.startsWith((String) prefix) && (best == null || best.length() < ((String) prefix).length())) best = (String) prefix;
    if (best == null) throw new ApiError(404, "unknown-bin", "Unknown card number.");
    return obj("country", bins.get(best));
  }

  /** GET address/gb/suggest?input=: addresses whose postcode starts with, or street contains, the input. */
  private JSONArray suggest(String input) {
    String q = trim(input).toLowerCase(), qc = q.replace(" ", "");
    JSONArray out = new JSONArray();
    if (q.isEmpty()) return out;
    for (Object x : (List<Object>) data.get("gb_addresses")) {
      JSONObject addr = (JSONObject) x;
      String street = (String) addr.get("address_line"), postcode = (String) addr.get("postal_code");
      int at = street.toLowerCase().indexOf(q);
      boolean byPostcode = postcode.toLowerCase().replace(" ", "").startsWith(qc);
      if (at < 0 && !byPostcode) continue;
      JSONArray lines = new JSONArray();
      lines.add(obj("text", street, "highlight", at < 0 ? "" : street.substring(at, at + q.length())));
      lines.add(obj("text", addr.get("city") + " " + postcode, "highlight", byPostcode ? postcode : ""));
      out.add(obj("place_id", addr.get("place_id"), "lines", lines));
    }
    return out;
  }

  /** GET address/gb/fill?place_id=: the full address of a suggestion. */
  private JSONObject fill(String placeId) {
    for (Object x : (List<Object>) data.get("gb_addresses")) {
      JSONObject addr = (JSONObject) x;
      if (addr.get("place_id").equals(placeId))
        return obj("postal_code", addr.get("postal_code"), "address_line", addr.get("address_line"), "city", addr.get("city"), "data_blob", addr);
    }
    throw new ApiError(404, "not-found", "No such address.");
  }

  // ---- small helpers ----

  /** Size of the multipart part with that name, or -1. */
  private static long partSize(Req r, String name) {
    int b = r.type.indexOf("boundary=");
    if (b < 0) return -1;
    String boundary = "--" + r.type.substring(b + 9).split(";")[0].replace("\"", "").trim();
    String body = new String(r.body, StandardCharsets.ISO_8859_1);
    int at = body.indexOf("name=\"" + name + "\"");
    int start = at < 0 ? -1 : body.indexOf("\r\n\r\n", at);
    int end = start < 0 ? -1 : body.indexOf("\r\n" + boundary, start);
    return end < 0 ? -1 : end - start - 4;
  }

  static JSONObject obj(Object... keysAndValues) {
    JSONObject o = new JSONObject();
    for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
    return o;
  }

  private static String str(JSONObject o, String key) {
    Object v = o.get(key);
    return v == null ? null : v.toString();
  }

  private static String trim(String s) {
    return s == null ? "" : s.trim();
  }

  private static Long num(Object o) {
    if (o instanceof Number) return ((Number) o).longValue();
    try {
      return o instanceof String ? Long.valueOf(((String) o).trim()) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** A JSON number or numeric string as a decimal; doubles by their shortest decimal form. */
  private static BigDecimal dec(Object o) {
    try {
      return o instanceof Number || o instanceof String ? new BigDecimal(o.toString().trim()) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private byte[] bytes(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }

  private static String resource(String name) throws IOException {
    InputStream in = StubBackend.class.getResourceAsStream(name);
    if (in == null) throw new IOException("missing data file stubbackend/" + name);
    return new String(readAll(in), StandardCharsets.UTF_8);
  }
}

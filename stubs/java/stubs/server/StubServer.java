// Stand-in for the app's back-end on 127.0.0.1: the JSON API v2 of api.cardwallet.example (and its sibling hosts
// api.cardapp.example, api.cardservice.example, api.service.example, api.example, account.example), the card image
// upload, the card template/logo/content images (placeholder PNGs), the HTML pages and the token login page, and
// Foursquare's venue search (/v2/venues/search). In-memory state, seeded from seed.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.springframework.security.crypto.bcrypt.BCrypt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final ObjectMapper M = new ObjectMapper();
    private static final String API = "{base}/api/v2/";

    private final ObjectNode seed;
    private final Map<String, ObjectNode> devices = new HashMap<>(), accounts = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> cards = new LinkedHashMap<>();
    private final Map<String, ArrayNode> deleted = new HashMap<>();
    private final Map<String, String> confirmTokens = new HashMap<>(), redeemed = new HashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    private final Set<String> flags = new HashSet<>(), tokenErrors = new HashSet<>(), loginsDone = new HashSet<>();
    /** Every statistic the app sent, as received. */
    public final List<JsonNode> statistics = new ArrayList<>();
    /** Every confirmation link the server "mailed", oldest first. */
    public final List<String> mails = new ArrayList<>();
    /** What version/current answers: the apps' current version codes, seeded ("appVersion"); a test may change them. */
    public final ObjectNode appVersion;
    private long seq = 1_000_000;
    private HttpServer http;
    private String base;

    public StubServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        seed = (ObjectNode) M.readTree(StubServer.class.getResourceAsStream("seed.json"));
        appVersion = (ObjectNode) seed.get("appVersion");
        for (JsonNode a : seed.path("accounts")) {
            ObjectNode account = copy(a);
            accounts.put(s(a, "accountId"), account);
            for (JsonNode c : (ArrayNode) account.remove("cards")) {
                ObjectNode card = copy(c);
                card.remove("transactions");
                store(card, s(a, "accountId"), null);
                for (JsonNode t : c.path("transactions")) book(card, t.path("saving").asInt(), s(t, "description"),
                        System.currentTimeMillis() - t.path("daysAgo").asLong() * 86_400_000L);
            }
        }
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base address, e.g. http://127.0.0.1:8080. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        return base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** Runs the server on the port given by -Dport (default 8080). */
    public static void main(String[] args) throws IOException {
        System.out.println("Stub server at " + new StubServer().start(Integer.getInteger("port", 8080)));
    }

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            String raw = ex.getRequestURI().getRawPath(), type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] in = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) q.putAll(query(new String(in, UTF_8).replace('+', ' ')));
            JsonNode body = type != null && type.contains("json") && in.length > 0 ? M.readTree(in) : M.createObjectNode();
            String path = raw.replaceFirst("^/api/v2/", "").replaceAll("/+$", "");
            synchronized (this) {
                out = raw.startsWith("/v2/venues/search") ? venues(q) : answer(ex.getRequestMethod(), path, q, body, in, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = err("Server error: " + e);
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : M.writeValueAsString(out)).replace("{base}", base).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private Object answer(String method, String path, Map<String, String> q, JsonNode b, byte[] in, String type) throws Exception {
        String dev = q.containsKey("deviceId") ? q.get("deviceId") : s(b, "deviceId");
        String cat = q.containsKey("categoryId") ? q.get("categoryId") : s(b, "categoryId");
        String bc = q.containsKey("barcode") ? q.get("barcode") : s(b, "barcode");
        ObjectNode idea = idea(cat), acc = accounts.get(q.containsKey("accountId") ? q.get("accountId") : s(b, "accountId"));
        JsonNode rules = idea == null ? M.createObjectNode() : idea.path("server");
        if (path.startsWith("card/unclassifiedimage/") && images.containsKey(Long.valueOf(path.substring(23)))) return images.get(Long.valueOf(path.substring(23)));
        if (path.startsWith("image/") || path.contains("template") || path.startsWith("card/unclassifiedimage/"))
            return path.startsWith("image/") ? png(path, 240, 240) : png(path + cat, 640, 404);
        switch (path) {
            // device
            case "device/register":
            case "device/setpushid":
                device(dev).putAll((ObjectNode) b);
                return ok();
            case "device/statistic":
                statistics.add(b);
                return ok();
            case "version/current":
                return appVersion;
            case "bootstrapcache/index": {
                ObjectNode r = obj("cw-list", v("list"), "help", v("help"), "ads", v("ads"), "hasExtendedBarcode", false);
                ObjectNode img = r.putObject("unclassified-image");
                mine(dev).filter(c -> !c.has("categoryId")).forEach(c -> img.put(s(c, "id"), c.has("_imgTs") ? s(c, "_imgTs") : s(c, "createdDatetime")));
                return r;
            }
            // catalogue and content
            case "card/list": {
                if ("false".equals(q.get("allcards"))) {
                    if (owner(dev).startsWith("d:")) return err("No cloud account exists for this device");
                    List<ObjectNode> mine = mine(dev).filter(c -> c.has("categoryId")).map(this::cardJson).collect(Collectors.toList());
                    List<ObjectNode> un = mine(dev).filter(c -> !c.has("categoryId")).map(StubServer::pub).collect(Collectors.toList());
                    return obj("success", true, "total", mine.size(), "rowset", mine, "totalUnclassified", un.size(), "rowsetUnclassified", un, "deleted", deleted(dev));
                }
                String baseCard = q.containsKey("basecardid") ? q.get("basecardid") : "0";
                List<ObjectNode> list = all("ideas").filter(i -> i.path("isActive").asInt() == 1 && s(i, "baseCardId").equals(baseCard))
                        .map(StubServer::pub).collect(Collectors.toList());
                return obj("success", true, "count", list.size(), "rowset", list, "deleted", deleted(dev));
            }
            case "page/helplist":
                return obj("total", seed.path("help").size(), "rowset", seed.path("help"));
            case "ad/list":
                return all("ads").filter(a -> cat == null || s(a, "categoryId").equals(cat)).collect(Collectors.toList());
            case "message/list": {
                Set<String> cats = categories(dev);
                return all("messages").filter(m -> !flags.contains(dev + " message/delete " + s(m, "messageId"))
                        && ("All".equals(s(m, "cardType")) || cats.contains(s(m, "categoryId"))) && (cat == null || s(m, "categoryId").equals(cat)))
                        .collect(Collectors.toList());
            }
            case "coupon/list": {
                Set<String> cats = categories(dev), codes = mine(dev).map(StubServer::barcode).collect(Collectors.toSet());
                return all("coupons").filter(c -> !flags.contains(dev + " coupon/delete " + s(c, "couponId")) && cats.contains(s(c, "categoryId"))
                        && (cat == null || s(c, "categoryId").equals(cat)) && (!c.has("barcode") || codes.contains(s(c, "barcode")))
                        && (bc == null || bc.isEmpty() || !c.has("barcode") || s(c, "barcode").equals(bc))).map(c -> {
                    ObjectNode o = copy(c);
                    if (redeemed.containsKey(dev + " " + s(c, "couponId"))) o.put("activatedDatetime", redeemed.get(dev + " " + s(c, "couponId")));
                    return o;
                }).collect(Collectors.toList());
            }
            case "message/read":
            case "message/delete":
                flags.add(dev + " " + path + " " + s(b, "messageId"));
                return ok();
            case "coupon/read":
            case "coupon/delete":
                flags.add(dev + " " + path + " " + s(b, "couponId"));
                return ok();
            // cards
            case "card/check": {
                String status = status(idea, bc, owner(dev), null);
                return obj("success", true, "result", "invalid".equals(status) ? "invalid" : "valid", "status", status, "type", partial(idea) ? "partial" : "full");
            }
            case "card/postregistration":
            case "card/preregistration":
                return obj("success", true, "formFields", rules.path("formFields"), "formUrl", API + "page/apply?categoryId=" + cat);
            case "card/register":
            case "card/apply": {
                if (idea == null) return err("Onbekende kaart");
                ObjectNode values = copy(b), act = null;
                for (JsonNode f : b.path("formFields")) values.put(s(f, "name"), f.get("value"));
                String code = bc;
                if (path.equals("card/apply")) {
                    code = s(rules, "next");
                    ((ObjectNode) rules).put("next", next(code));
                    act = obj("barcode", code, "firstName", s(ci(values, "firstname")), "lastName", s(ci(values, "lastname")));
                } else if ("4".equals(s(idea, "registerProcessType"))) {
                    for (JsonNode l : rules.path("logins"))
                        if (s(l, "activationCode").equalsIgnoreCase(String.valueOf(s(b, "activationCode")))
                                || s(l, "username").equals(s(b, "username")) && s(l, "password").equals(s(b, "password"))) act = copy(l);
                    if (act == null) return err("Activatiecode of inloggegevens niet geldig");
                    act.remove("password");
                    code = s(act, "barcode");
                    values.putAll(act);
                }
                String number = code;
                Long overwrite = b.path("accountVerifiedId").isNumber() ? b.get("accountVerifiedId").asLong() : null;
                String status = status(idea, number, owner(dev), overwrite);
                if ("invalid".equals(status)) return err("Kaartnummer niet geldig");
                if (!"active".equals(status)) return err("Deze kaart kan niet worden geregistreerd");
                ObjectNode c = obj("categoryId", cat, "label", values.get("label"), "fields", fields(idea, values, number));
                if (overwrite == null || !cards.containsKey(overwrite))
                    overwrite = mine(dev).filter(o -> cat.equals(s(o, "categoryId")) && number.equals(barcode(o))).map(o -> o.get("accountVerifiedId").asLong()).findFirst().orElse(null);
                store(c, owner(dev), overwrite);
                ObjectNode r = balance(c);
                r.putAll(obj("accountVerifiedId", c.get("accountVerifiedId"), "barcode", number, "activationData", act));
                return r;
            }
            case "card/update": {
                ObjectNode c = cards.get(b.path("accountVerifiedId").asLong());
                if (c == null) return err("Kaart niet gevonden");
                c.put("label", b.get("label"));
                c.with("fields").putAll(fields(idea(s(c, "categoryId")), b, null));
                return balance(c);
            }
            case "card/registerunclassified":
            case "card/updateunclassified": {
                ObjectNode c = cards.get(b.path("id").asLong());
                if (c == null) c = store(M.createObjectNode(), owner(dev), null);
                if (dev != null) c.put("_owner", owner(dev));
                for (String k : Arrays.asList("name", "membership", "barcodeType", "label", "dateOfExpiration", "field3", "field4"))
                    if (b.has(k)) c.put(k, b.get(k));
                c.put("ownername", b.get("ownerName"));
                return obj("success", true, "id", c.get("id"), "createdDatetime", c.get("createdDatetime"));
            }
            case "card/uploadunclassifiedimage": {
                ObjectNode c = cards.get(Long.valueOf(q.get("id")));
                if (c == null) return err("Kaart niet gevonden");
                String text = new String(in, ISO_8859_1), boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
                int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"image\"")) + 4;
                images.put(Long.valueOf(q.get("id")), Arrays.copyOfRange(in, start, text.indexOf("\r\n" + boundary, start)));
                c.put("_imgTs", now());
                return ok();
            }
            case "card/unregister":
            case "card/unregisterunclassified": {
                long id = b.path(path.endsWith("unclassified") ? "id" : "accountVerifiedId").asLong();
                if (cards.get(id) == null || !owner(dev).equals(s(cards.get(id), "_owner"))) return err("Kaart niet gevonden");
                cards.remove(id);
                deleted(dev).add(obj("id", id, "deletedDate", now()));
                return ok();
            }
            case "card/status":
                return obj("success", true, "rowset", mine(dev).filter(c -> c.has("categoryId"))
                        .map(c -> obj("accountVerifiedId", c.get("accountVerifiedId"), "type", c.get("type"), "status", c.get("status"))).collect(Collectors.toList()));
            case "card/expired": {
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                return obj("rowset", mine(dev).filter(c -> c.path("fields").has("dateOfExpiration") && s(c.path("fields"), "dateOfExpiration").compareTo(today) < 0)
                        .map(c -> obj("cwAccountVerifiedId", c.get("accountVerifiedId"), "dateOfExpiration", date(s(c.path("fields"), "dateOfExpiration"), "yyyy-MM-dd").getTime()))
                        .collect(Collectors.toList()));
            }
            // tokens and balances
            case "card/token": {
                ObjectNode c = card(dev, cat, bc);
                String pw = String.valueOf(q.get("password"));
                int tokenType = rules.path("tokenType").asInt(1);
                if (c == null || !pw.equals(s(c, "_refresh")) && (tokenType == 3 || !bcryptMatches(c, pw)))
                    return obj("success", false, "message", "Inloggegevens niet geldig", "getTokenType", tokenType, "loginUrl", loginUrl(dev, cat));
                return issueToken(c, tokenType == 3);
            }
            case "card/loginpage": {
                String form = "<form method='post'><input name='username' placeholder='Gebruikersnaam'><input name='password' type='password'><button>Inloggen</button></form>";
                if (!method.equals("POST")) return page(idea == null ? "Inloggen" : s(idea, "name"), form);
                for (JsonNode l : rules.path("logins"))
                    if (s(l, "username").equals(q.get("username")) && s(l, "password").equals(q.get("password"))) {
                        loginsDone.add(dev + " " + cat);
                        notifyAll();
                        return page("Ingelogd", "<p>Je kunt terug naar de app.</p>");
                    }
                return page("Inloggen", "<p>Gebruikersnaam of wachtwoord onjuist.</p>" + form);
            }
            case "card/polllogin": {
                for (long until = System.currentTimeMillis() + 5000; !loginsDone.contains(dev + " " + cat) && System.currentTimeMillis() < until; ) wait(200);
                if (!loginsDone.remove(dev + " " + cat)) return obj("success", true, "done", "false");
                ObjectNode c = mine(dev).filter(o -> String.valueOf(cat).equals(s(o, "categoryId"))).findFirst().orElse(null);
                if (c == null) return err("Kaart niet gevonden");
                ObjectNode r = issueToken(c, true);
                r.put("done", "true");
                return r;
            }
            case "card/balance":
            case "card/transactions":
            case "profile/update":
            case "card/punch":
            case "card/redeem":
            case "coupon/redeem": {
                JsonNode coupon = all("coupons").filter(c -> s(c, "couponId").equals(s(b, "couponId"))).findFirst().orElse(null);
                String category = coupon != null ? s(coupon, "categoryId") : cat;
                ObjectNode c = card(dev, category, bc);
                String token = q.containsKey("token") ? q.get("token") : s(b, "token");
                // a coupon for every card of its category needs no card: the app finds none for it and sends no token or barcode
                boolean open = path.equals("coupon/redeem") && coupon != null && !coupon.has("barcode");
                if (!open && (c == null || token == null || !token.equals(s(c, "_token")))) {
                    // a second token error in a row for the same card ends the app's refresh-and-retry loop
                    boolean again = !tokenErrors.add(dev + " " + category + " " + bc);
                    if (again) tokenErrors.remove(dev + " " + category + " " + bc);
                    int tokenType = idea(category) == null ? 1 : idea(category).path("server").path("tokenType").asInt(1);
                    if (tokenType == 3 && c != null && c.has("_refresh")) tokenType = 2;
                    return obj("success", false, "message", again || c == null ? "Kaart niet beschikbaar" : "Invalid token", "getTokenType", tokenType,
                            "loginUrl", loginUrl(dev, category), "transactions", new ArrayList<>(), "balanceTotal", c == null ? 0 : c.path("totalBalance").asInt());
                }
                tokenErrors.remove(dev + " " + category + " " + bc);
                if (path.equals("card/transactions")) {
                    long from = date(q.get("datefrom"), "yyyy-MM-dd").getTime(), until = date(q.get("dateuntil"), "yyyy-MM-dd").getTime() + 86_400_000L;
                    return obj("success", true, "createdDatetime", c.get("createdDatetime"), "type", c.get("type"), "transactions",
                            StreamSupport.stream(c.path("_tx").spliterator(), false).filter(t -> t.path("date").asLong() >= from && t.path("date").asLong() < until).collect(Collectors.toList()));
                }
                if (path.equals("profile/update")) {
                    for (JsonNode f : b.path("fields")) c.with("fields").put(s(f, "name"), f.get("value"));
                    c.put("type", "full");
                } else if (path.equals("card/punch")) {
                    if (!rules.path("punchCodes").toString().contains("\"" + s(b, "punchCode") + "\"")) return err("Ongeldige stempelcode");
                    book(c, 1, "Stempel", System.currentTimeMillis());
                } else if (path.equals("card/redeem")) {
                    int value = b.path("redeemValue").asInt();
                    if (value > c.path("totalBalance").asInt()) return fail(balance(c), "Er is te weinig saldo");
                    book(c, -value, "Ingewisseld", System.currentTimeMillis());
                } else if (path.equals("coupon/redeem")) {
                    String key = dev + " " + s(b, "couponId");
                    if (coupon == null || redeemed.containsKey(key)) return err("Coupon niet beschikbaar");
                    redeemed.put(key, now());
                    return obj("success", true, "id", coupon.get("couponId"), "cash_date", b.get("cashDate"), "is_active", false);
                }
                return balance(c);
            }
            // accounts
            case "account/create": {
                if (byEmail(s(b, "email")) != null) return err("E-mail has already been registered");
                ObjectNode a = obj("accountId", String.valueOf(++seq), "email", b.get("email"), "password", b.get("password"), "confirmed", false);
                accounts.put(s(a, "accountId"), a);
                sendConfirmation(a);
                return ok();
            }
            case "account/sendemailconfirmation":
            case "account/sendemailconfirmationchange": {
                ObjectNode a = byEmail(q.get("email"));
                if (a == null) return err("Onbekend e-mailadres");
                sendConfirmation(a);
                return ok();
            }
            case "account/confirm": {
                ObjectNode a = accounts.get(confirmTokens.remove(q.get("token")));
                if (a == null) return page("Bevestigen", "<p>Deze link is niet (meer) geldig.</p>");
                if (a.has("pendingEmail")) a.put("email", a.remove("pendingEmail"));
                a.put("confirmed", true);
                return page("Bevestigd", "<p>Je e-mailadres " + s(a, "email") + " is bevestigd.</p>");
            }
            case "account/login":
            case "account/updatedeviceforaccount": {
                ObjectNode a = byEmail(s(b, "email"));
                if (a == null || !s(a, "email").equalsIgnoreCase(s(b, "email")) || !s(a, "password").equalsIgnoreCase(String.valueOf(s(b, "password"))))
                    return obj("success", true, "valid", false, "validationStatus", "EmailOrPasswordInvalid");
                if (!a.path("confirmed").asBoolean()) return obj("success", true, "valid", false, "validationStatus", "EmailNotConfirmed");
                if (!devices.containsKey(dev)) return err("Device not found.");
                if (path.equals("account/login") && a.has("_device") && !dev.equals(s(a, "_device"))) return err("This account is already connected!");
                unbind(a);
                a.put("_device", dev);
                device(dev).put("accountId", s(a, "accountId"));
                return obj("success", true, "valid", true, "validationStatus", "ok", "accountId", a.get("accountId"));
            }
            case "account/valid": {
                boolean valid = acc != null && String.valueOf(dev).equals(s(acc, "_device"));
                return obj("success", true, "valid", valid, "validationStatus", valid ? "ok" : devices.containsKey(dev) && devices.get(dev).has("_was") ? "DeviceDisconnectedViaWeb" : "DeviceNotConnected");
            }
            case "account/updateemail":
                if (acc == null) return err("Account niet gevonden");
                if (byEmail(s(b, "email")) != null) return err("E-mail has already been registered");
                acc.put("pendingEmail", b.get("email"));
                return ok();
            case "account/updatepassword":
                if (acc == null) return err("Account niet gevonden");
                if (!s(acc, "password").equalsIgnoreCase(String.valueOf(s(b, "oldpassword")))) return err("Password incorrect");
                acc.put("password", b.get("password"));
                return ok();
            case "account/unregisterdevice":
            case "account/delete":
                if (acc == null) return err("Account niet gevonden");
                unbind(acc);
                if (path.equals("account/delete")) {
                    accounts.remove(s(acc, "accountId"));
                    if (b.path("complete").asBoolean()) cards.values().removeIf(c -> s(acc, "accountId").equals(s(c, "_owner")));
                }
                return ok();
            // pages
            case "page/helpdetail":
                return all("help").filter(h -> s(h, "id").equals(q.get("id"))).map(h -> page(s(h, "title"), "<p>" + s(h, "overview") + "</p>"))
                        .findFirst().orElse(page("Help", "<p>Deze pagina bestaat niet.</p>"));
            case "": // my account, opened with ?email=
                ObjectNode a = byEmail(q.get("email"));
                return page("Mijn account", a == null ? "<p>Geen account.</p>" : "<p>" + s(a, "email") + "</p><ul>" + cards.values().stream()
                        .filter(c -> s(a, "accountId").equals(s(c, "_owner"))).map(c -> "<li>" + (c.has("name") ? s(c, "name") : s(idea(s(c, "categoryId")), "name")) + "</li>")
                        .collect(Collectors.joining()) + "</ul>");
            default:
                if (!method.equals("GET")) return err("Onbekende opdracht: " + path);
                return seed.path("pages").has(path) ? page("", s(seed.path("pages"), path)) : page(path, idea == null ? "" : "<p>" + s(idea, "name") + "</p>");
        }
    }

    private Object venues(Map<String, String> q) {
        // Foursquare also takes near in place of ll and answers a request with no location with an
        // HTTP 400 error in meta; this stub needs ll, and without it the NullPointerException
        // reaches handle, which answers HTTP 200 with success false.
        String[] ll = q.get("ll").split(",");
        String query = q.get("query");
        // Foursquare requires client credentials (client_id and client_secret, or oauth_token) and
        // a v parameter, takes a radius and caps limit at 50; this stub reads only ll, query and
        // limit, so it answers any request, always keeps venues within 1000 metres and returns as
        // many as limit asks.
        List<ObjectNode> list = all("venues").filter(v -> query == null || s(v, "name").toLowerCase().contains(query.toLowerCase())).map(v -> {
            ObjectNode o = copy(v);
            double dLat = Math.toRadians(v.path("location").path("lat").asDouble() - Double.parseDouble(ll[0]));
            double dLon = Math.toRadians(v.path("location").path("lng").asDouble() - Double.parseDouble(ll[1])) * Math.cos(Math.toRadians(Double.parseDouble(ll[0])));
            o.with("location").put("distance", (int) (6_371_000 * Math.hypot(dLat, dLon)));
            return o;
        }).filter(o -> o.path("location").path("distance").asInt() <= 1000).sorted((a, c) -> a.path("location").path("distance").asInt() - c.path("location").path("distance").asInt())
                .limit(q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 30).collect(Collectors.toList());
        return obj("meta", obj("code", 200), "response", obj("venues", list));
    }

    // state

    private ObjectNode device(String id) {
        return devices.computeIfAbsent(String.valueOf(id), k -> M.createObjectNode());
    }

    private String owner(String dev) {
        return devices.containsKey(dev) && devices.get(dev).has("accountId") ? s(devices.get(dev), "accountId") : "d:" + dev;
    }

    private Stream<ObjectNode> mine(String dev) {
        String owner = owner(dev);
        return cards.values().stream().filter(c -> owner.equals(s(c, "_owner")));
    }

    private ObjectNode card(String dev, String cat, String bc) {
        return mine(dev).filter(c -> String.valueOf(cat).equals(s(c, "categoryId")) && String.valueOf(bc).equals(barcode(c))).findFirst().orElse(null);
    }

    private Set<String> categories(String dev) {
        return mine(dev).map(c -> s(c, "categoryId")).collect(Collectors.toSet());
    }

    private ArrayNode deleted(String dev) {
        return deleted.computeIfAbsent(owner(dev), k -> M.createArrayNode());
    }

    private ObjectNode idea(String cat) {
        return all("ideas").filter(i -> s(i, "id").equals(cat)).findFirst().orElse(null);
    }

    private static boolean partial(ObjectNode idea) {
        return idea != null && idea.has("enrichProfileType");
    }

    /** "active", "invalid" (format) or "blocked" (blocked, or held by another owner). */
    private String status(ObjectNode idea, String bc, String owner, Long overwrite) {
        if (idea == null || bc == null || !bc.matches(idea.path("server").path("pattern").asText().isEmpty() ? ".*" : idea.path("server").path("pattern").asText())) return "invalid";
        boolean taken = cards.values().stream().anyMatch(c -> s(idea, "id").equals(s(c, "categoryId")) && bc.equals(barcode(c))
                && !owner.equals(s(c, "_owner")) && !c.path("accountVerifiedId").asText().equals(String.valueOf(overwrite)));
        return taken || idea.path("server").path("blocked").toString().contains("\"" + bc + "\"") ? "blocked" : "active";
    }

    /** Adds the card under a new id, or in place of the card with id overwrite (keeping its creation date and balance). */
    private ObjectNode store(ObjectNode c, String owner, Long overwrite) {
        ObjectNode old = overwrite == null ? null : cards.get(overwrite);
        long id = old != null ? overwrite : ++seq;
        boolean unclassified = !c.has("categoryId");
        c.put(unclassified ? "id" : "accountVerifiedId", id);
        c.put("_owner", owner);
        c.put("modifiedDatetime", now());
        for (String k : Arrays.asList("createdDatetime", "totalBalance", "currentBalance", "_tx", "_token", "_refresh", "type"))
            if (old != null && old.has(k)) c.put(k, old.get(k));
        if (!c.has("createdDatetime")) c.put("createdDatetime", now());
        if (!c.has("_tx")) c.putArray("_tx");
        if (unclassified) {
            c.put("image", API + "card/unclassifiedimage/" + id);
        } else {
            ObjectNode idea = idea(s(c, "categoryId"));
            JsonNode rules = idea.path("server");
            c.put("status", "active");
            if (!c.has("type")) c.put("type", partial(idea) ? "partial" : "full");
            c.put("balanceType", rules.path("balanceType").asText());
            if (rules.has("maxBalance")) c.put("maxBalance", rules.path("maxBalance").asInt());
            book(c, 0, null, 0);
        }
        cards.put(id, c);
        return c;
    }

    /** Changes the balance by amount and, when amount is not 0, records a transaction. */
    private void book(ObjectNode c, int amount, String description, long time) {
        ObjectNode idea = idea(s(c, "categoryId"));
        int total = c.path("totalBalance").asInt() + amount, max = c.path("maxBalance").asInt();
        c.put("totalBalance", total);
        c.put("currentBalance", "ctFullStampCard".equals(s(idea, "cardType")) && max > 0 ? total % max : total);
        if (amount != 0) ((ArrayNode) c.get("_tx")).add(obj("id", String.valueOf(++seq), "type", c.get("balanceType"), "transactionType", amount < 0 ? "min" : "plus",
                "date", time, "amount", String.valueOf(Math.abs(amount)), "saving", String.valueOf(amount), "companyName", idea.get("name"), "logo", idea.get("logo"),
                "description", description));
    }

    private ObjectNode balance(ObjectNode c) {
        ObjectNode r = copy(c);
        r.retain("currentBalance", "balanceType", "status", "maxBalance", "createdDatetime", "type");
        r.putAll(obj("success", true, "balanceTotal", c.get("totalBalance"), "updatedBalanceDateTime", now(),
                "rewardDescription", idea(s(c, "categoryId")).path("server").get("reward")));
        return r;
    }

    private ObjectNode cardJson(ObjectNode c) {
        ObjectNode o = copy(idea(s(c, "categoryId")));
        o.retain("baseCardId", "name", "logo", "website", "luid", "cardType", "redeemMethod", "enrichProfileType", "beveiligdinfo", "barcodeType",
                "isBarcodeSideVisible", "omitValidation", "hasTransactions", "stampCardAppliedUrl", "stampCardInactiveUrl", "termsAndConditionsUrl");
        o.putAll(pub(c));
        return o;
    }

    /** The card's field values, named as the idea names its fields (matched case-insensitively), plus the barcode. */
    private static ObjectNode fields(ObjectNode idea, JsonNode values, String bc) {
        ObjectNode f = M.createObjectNode();
        for (JsonNode field : idea.path("fields")) {
            JsonNode v = ci(values, s(field, "name"));
            if (v != null && !v.isNull() && !v.asText().isEmpty()) f.put(s(field, "name"), v.asText());
        }
        if (bc != null) f.put("barcode", bc);
        return f;
    }

    private static String barcode(JsonNode c) {
        return c.path("fields").has("barcode") ? s(c.path("fields"), "barcode") : s(c, "membership");
    }

    private boolean bcryptMatches(ObjectNode c, String hash) {
        // the app hashes "<categoryId>$<createdDatetime as yyyy-MM-dd HH:mm:ss Z>", formatted in its own time zone
        String created = s(c, "createdDatetime");
        SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        for (String date : Arrays.asList(zoned.format(date(created, "yyyy-MM-dd HH:mm:ss")), created + " +0000")) {
            try {
                if (BCrypt.checkpw(s(c, "categoryId") + "$" + date, hash)) return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    private ObjectNode issueToken(ObjectNode c, boolean withRefresh) {
        c.put("_token", UUID.randomUUID().toString());
        if (withRefresh) c.put("_refresh", UUID.randomUUID().toString());
        return obj("success", true, "token", c.get("_token"), "getTokenType", withRefresh ? 2 : 1, "refreshToken", c.get("_refresh"));
    }

    private String loginUrl(String dev, String cat) throws IOException {
        return API + "card/loginpage?categoryId=" + cat + "&deviceId=" + URLEncoder.encode(String.valueOf(dev), "UTF-8");
    }

    private ObjectNode byEmail(String email) {
        return accounts.values().stream().filter(a -> s(a, "email").equalsIgnoreCase(String.valueOf(email)) || String.valueOf(email).equalsIgnoreCase(s(a, "pendingEmail")))
                .findFirst().orElse(null);
    }

    private void sendConfirmation(ObjectNode a) {
        String token = UUID.randomUUID().toString();
        confirmTokens.put(token, s(a, "accountId"));
        System.out.println("E-mail to " + (a.has("pendingEmail") ? s(a, "pendingEmail") : s(a, "email")) + ": confirm at " + base + "/api/v2/account/confirm?token=" + token);
        mails.add(base + "/api/v2/account/confirm?token=" + token);
    }

    private void unbind(ObjectNode a) {
        if (!a.has("_device")) return;
        ObjectNode d = device(s(a, "_device"));
        d.remove("accountId");
        d.put("_was", true);
        a.remove("_device");
    }

    private String v(String name) {
        return s(seed.path("versions"), name);
    }

    private Stream<ObjectNode> all(String name) {
        return StreamSupport.stream(seed.path(name).spliterator(), false).map(n -> (ObjectNode) n);
    }

    // helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1).replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), UTF_8));
        }
        return q;
    }

    private static ObjectNode obj(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.put((String) kv[i], M.<JsonNode>valueToTree(kv[i + 1]));
        return n;
    }

    private static ObjectNode ok() {
        return obj("success", true);
    }

    private static ObjectNode err(String message) {
        return obj("success", false, "message", message);
    }

    private static ObjectNode fail(ObjectNode r, String message) {
        r.putAll(err(message));
        return r;
    }

    private static ObjectNode copy(JsonNode n) {
        return M.valueToTree(n);
    }

    /** Without the server-only keys ("server" and those starting with "_"). */
    private static ObjectNode pub(ObjectNode n) {
        ObjectNode o = copy(n);
        for (Iterator<String> it = o.getFieldNames(); it.hasNext(); ) {
            String k = it.next();
            if (k.startsWith("_") || k.equals("server")) it.remove();
        }
        return o;
    }

    private static String s(JsonNode n) {
        return n == null || n.isNull() ? null : n.asText();
    }

    private static String s(JsonNode n, String key) {
        return n == null ? null : s(n.get(key));
    }

    private static JsonNode ci(JsonNode n, String key) {
        for (Iterator<String> it = n.getFieldNames(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) return n.get(k);
        }
        return null;
    }

    private static String next(String code) {
        Matcher m = Pattern.compile("(\\d+)$").matcher(code);
        m.find();
        return code.substring(0, m.start()) + String.format("%0" + m.group(1).length() + "d", Long.parseLong(m.group(1)) + 1);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Date date(String text, String format) {
        try {
            return new SimpleDateFormat(format).parse(text);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + (title.isEmpty() ? "" : "<h1>" + title + "</h1>") + body + "</body></html>";
    }

    /** A placeholder image: one solid rounded shape on white, its colour taken from the key. */
    private static byte[] png(String key, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(key.hashCode() & 0xC0C0C0));
        g.fillRoundRect(w / 10, h / 10, w * 8 / 10, h * 8 / 10, h / 4, h / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

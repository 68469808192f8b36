/*
 * Stand-in for the app's backend, which can't be had (see ../shared/API.md). A small HTTP server on 127.0.0.1,
 * written from the app's call sites: it serves every AppConfig endpoint, the pages and images its data names and
 * the two bank gateways, computing each reply from the request and the in-memory state of Store.
 * SMS codes are printed to stdout. The bank gateways are a billing service: they answer unpaid, returning to the
 * app by its deep link with the failed key, unless a test calls setPaid(true).
 * Run: java me.ralrarex.server.DeliveryServer [port]   (0 or none = a free port; prints the bound port).
 * Test hooks: setPaid, lastCode, setStep, setAppVersion.
 */
package me.ralrarex.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static me.ralrarex.server.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class DeliveryServer {

    /** Deep link back into the app (the manifest declares the same scheme and hosts). */
    static final String SCHEME = "ralrarex://", ORDER_HOST = "order", CHARGE_HOST = "charge";
    /** R.string.FailedKey / R.string.SuccessfulKey. */
    static final String FAILED = "failed", SUCCESSFUL = "successful";

    /** Referral's salt for the invitation link. */
    private static final String[] REFERRAL_SALT = {"SALT_PREFIX", "SALT_SUFFIX"};

    /** An 8x8 PNG of its one palette colour: PLTE at byte 37, the colour at 41-43, its CRC at 44. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAIAQMAAAD+wSzIAAAAA1BMVEXmUQCptf3dAAAAC0lEQVR42mNgQAUAABAAAaoZ+IIAAAAASUVORK5CYII=");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern JSON_OBJECT = Pattern.compile("\\{[^{}]*\\}");

    final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Random random = new Random();
    private volatile boolean paid;

    private static final class Reply {
        int status = 200;
        String type, location;
        byte[] body;
    }

    private DeliveryServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static DeliveryServer start(int port) {
        try {
            return new DeliveryServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        DeliveryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Billing: the gateways answer unpaid unless a test sets this. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The last 4-digit SMS code sent to a mobile, or null. */
    public String lastCode(String mobile) {
        synchronized (store) {
            return store.smsCodes.get(mobile);
        }
    }

    /** The push token last registered for a device, or null. */
    public String token(String imei) {
        synchronized (store) {
            Store.Device d = store.devices.get(imei);
            return d == null ? null : d.token;
        }
    }

    /** Moves an order to a step, as the shop would; false if there is no such order. */
    public boolean setStep(int orderId, int step) {
        synchronized (store) {
            Store.Order o = store.orders.get(orderId);
            if (o == null) return false;
            o.step = step;
            if (step == 104) o.sentTime = LocalDateTime.now().format(CLOCK);
            if (step == 103 && o.cancelReason.isEmpty()) o.cancelReason = "The branch is closed";
            return true;
        }
    }

    /** The app version on offer and the lowest one still served (below it, update_force). */
    public void setAppVersion(int latest, int lowest) {
        synchronized (store) {
            store.appVersion = latest;
            store.minAppVersion = lowest;
        }
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            synchronized (store) {
                r = route(path, p, base);
            }
        } catch (RuntimeException e) {
            r = page(500, "Server error", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private Reply route(String path, Map<String, String> p, String base) {
        switch (path) {
            case "v2/cities": return json(cities());
            case "v2/branchs": return result(branchs(p, base));
            case "v2/foods": return result(foods(p, base));
            case "v2/delivery": return result(delivery(p));
            case "v1/address": return result(address(p));
            case "v1/favorite": return result(favorite(p));
            case "v1/orders/add": return result(addOrder(p, base));
            case "v1/orders/details": return result(orderDetails(p));
            case "v1/orders/cancel": return result(cancelOrder(p));
            case "v1/orders/list": return result(orderList(p));
            case "v1/discount/code/check": return result(checkGift(p));
            case "v1/user/info": return result(userInfo(p));
            case "v1/user/info/edit": return result(userEdit(p));
            case "v1/credit/list": return result(creditList(p));
            case "v1/event": return result(events(p, base));
            case "v1/feedback": return result(feedback(p));
            case "v1/register": return result(register(p));
            case "v1/register/code": return result(createCode(p));
            case "v1/login": return result(login(p));
            case "v1/logout": return result(logout(p));
            case "v1/token/refresh": return result(tokenRefresh(p));
            case "v1/help": return result(help(base));
            case "v1/about_us": return storePage("about");
            case "v1/laws_and_terms": return storePage("laws");
            default:
        }
        if (path.startsWith("images/")) {
            Reply r = new Reply();
            r.type = "image/png";
            r.body = image(path);
            return r;
        }
        if (path.startsWith("v1/page/")) return storePage(path.substring(8));
        if (path.startsWith("v1/referral/")) return referral(path.substring(12));
        if (path.startsWith("v1/credit/add/")) return topUp(path.substring(14).split("/"));
        if (path.startsWith("v1/orders/pay/")) return payOrder(toInt(path.substring(14), 0));
        return page(404, "Not found", path);
    }

    /** The PNG in one solid colour taken from the path: the same path, the same colour. */
    private static byte[] image(String path) {
        byte[] png = PNG.clone();
        int rgb = path.hashCode();
        png[41] = (byte) (rgb >> 16);
        png[42] = (byte) (rgb >> 8);
        png[43] = (byte) rgb;
        CRC32 crc = new CRC32();
        crc.update(png, 37, 7);
        ByteBuffer.wrap(png, 44, 4).putInt((int) crc.getValue());
        return png;
    }

    private static Reply json(Object value) {
        Reply r = new Reply();
        r.type = "application/json; charset=utf-8";
        r.body = Json.write(value).getBytes(UTF_8);
        return r;
    }

    private static Reply result(Map<String, Object> body) {
        return json(obj("result", Collections.singletonList(body)));
    }

    private static Reply page(int status, String title, String text) {
        Reply r = new Reply();
        r.status = status;
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1><p>" + html(text) + "</p></body></html>").getBytes(UTF_8);
        return r;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Reply storePage(String key) {
        String[] pg = store.pages.get(key);
        return pg == null ? page(404, "Not found", key) : page(200, pg[0], pg[1]);
    }

    /** A gateway's answer: a redirect to the app's deep link, with the link in the page too. */
    private static Reply backToApp(String link) {
        Reply r = new Reply();
        r.status = 302;
        r.location = link;
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + html(link)
                + "\"></head><body><a href=\"" + html(link) + "\">Back to the app</a></body></html>").getBytes(UTF_8);
        return r;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = obj("error", "0");
        m.putAll(obj(keysAndValues));
        return m;
    }

    private static Map<String, Object> err(String body, Object... keysAndValues) {
        Map<String, Object> m = obj("error", "1", "error_body", body);
        m.putAll(obj(keysAndValues));
        return m;
    }

    private static int num(Map<String, String> p, String key, int fallback) {
        return toInt(p.get(key), fallback);
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    static String money(int amount) {
        return String.format(Locale.US, "%,d", amount);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed-in member a request names, or null. */
    private Store.User member(Map<String, String> p) {
        return store.users.get(num(p, "users_ID", -1));
    }

    /** Why a member may not act, or null if they may. */
    private static Map<String, Object> refuse(Store.User u) {
        if (u == null || !u.confirmed) return err("User not found");
        if (u.blocked) return err("Your account is blocked");
        return null;
    }

    private void device(Map<String, String> p, Store.User u) {
        String imei = str(p, "imei_code").isEmpty() ? str(p, "IMEICode") : str(p, "imei_code");
        if (imei.isEmpty()) return;
        Store.Device d = store.devices.computeIfAbsent(imei, k -> new Store.Device());
        if (u != null) d.userId = u.id;
        if (p.containsKey("a_token")) d.token = p.get("a_token");
        if (p.containsKey("user_app_version")) d.version = p.get("user_app_version");
        if (p.containsKey("device")) d.name = p.get("device");
    }

    /** Food id/count pairs of a {"foods":[{"ID":..,"count":..}]} text. */
    private static List<int[]> foodList(String text) {
        List<int[]> out = new ArrayList<>();
        Matcher m = JSON_OBJECT.matcher(text);
        while (m.find()) {
            Matcher id = Pattern.compile("\"ID\"\\s*:\\s*\"?(-?\\d+)").matcher(m.group());
            Matcher count = Pattern.compile("\"count\"\\s*:\\s*\"?(-?\\d+)").matcher(m.group());
            if (id.find()) out.add(new int[]{Integer.parseInt(id.group(1)), count.find() ? Integer.parseInt(count.group(1)) : 1});
        }
        return out;
    }

    // ---- catalogue ---------------------------------------------------------------------------

    private List<Object> cities() {
        List<Object> list = new ArrayList<>();
        for (Store.City c : store.cities) list.add(obj("id", c.id, "title", c.title));
        return list;
    }

    private Map<String, Object> branchs(Map<String, String> p, String base) {
        Store.User u = null;
        if (num(p, "users_ID", -1) != -1) {
            u = member(p);
            if (u == null || !u.confirmed) return err("User not found", "block", false, "user_exist", false);
            if (u.blocked) return err("Your account is blocked", "block", true, "user_exist", true);
        }
        device(p, u);
        List<Object> branches = new ArrayList<>();
        if (p.containsKey("city_id")) {
            int city = num(p, "city_id", 0);
            if (store.cities.stream().noneMatch(c -> c.id == city))
                return err("City not found", "block", false, "user_exist", true);
            for (Store.Branch b : store.branches.values())
                if (b.cityId == city) branches.add(branch(b, base));
        }
        int version = num(p, "user_app_version", store.appVersion);
        int unread = 0;
        if (u != null)
            for (Store.Event e : store.events) if (!u.seenEvents.contains(e.id)) unread++;
        List<Object> supports = new ArrayList<>(), banners = new ArrayList<>();
        for (String[] s : store.supports)
            supports.add(obj("title_fa", s[0], "img_url", base + "/" + s[1], "url", base + "/v1/page/" + s[2]));
        for (Store.Banner b : store.banners) {
            List<Object> ids = new ArrayList<>();
            for (int id : b.branchList) ids.add(obj("ID", id));
            banners.add(obj("ky", b.ky, "title_fa", b.title, "pic", base + "/" + b.pic,
                    "url", b.page.isEmpty() ? "" : base + "/v1/page/" + b.page, "branchs_ID", b.branchId, "branchs_list", ids));
        }
        String gifLink = base + "/v1/page/gif";
        return ok("datetime", LocalDateTime.now().format(STAMP),
                "orders_active_count", u == null ? 0 : store.activeOrders(u.id, 0),
                "users_credit_show", money(u == null ? 0 : u.credit),
                "count_unread_message", unread,
                "update_available", version < store.appVersion,
                "update_force", version < store.minAppVersion,
                "app_version", store.appVersion,
                "update_note", List.of(obj("note", "Faster menus"), obj("note", "Bug fixes")),
                "referral_credit", store.referralCredit,
                "feedback_credit", store.feedbackCredit,
                "users_credit", u == null ? 0 : u.credit,
                "active_bank", List.of(obj("bank_id", 0), obj("bank_id", 1)),
                "sponsor", "Food Delivery", "sponsorLink", base + "/v1/page/sponsor",
                "gif1", base + "/images/gif/1.gif", "gif2", base + "/images/gif/2.gif", "gif3", base + "/images/gif/3.gif",
                "gif1Link", gifLink, "gif2Link", gifLink, "gif3Link", gifLink,
                "support", supports, "baners", banners, "branchs", branches);
    }

    private Map<String, Object> branch(Store.Branch b, String base) {
        List<Object> categories = new ArrayList<>(), discounts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Store.Category c : b.categories) {
            categories.add(obj("ID", c.id, "title_fa", c.title, "logo_real", c.logo));
            names.add(c.title);
        }
        for (Store.Discount d : b.discounts)
            discounts.add(obj("percent_branchs", d.percentBranch, "percent_app", d.percentApp,
                    "allow_from_price", d.allowFrom, "max_price", d.max));
        double q = 0, d = 0, k = 0, all = 0;
        for (Store.Comment c : b.comments) {
            q += c.quality;
            d += c.delivery;
            k += c.pack;
            all += c.rate();
        }
        int n = Math.max(1, b.comments.size());
        return obj("ID", String.valueOf(b.id), "city_id", b.cityId, "title_fa", b.title,
                "category_show", String.join(", ", names), "active", String.valueOf(b.active),
                "latitude", b.lat, "longitude", b.lng,
                "time_X_title_fa", b.mealTitle, "time_X_icon", b.mealIcon, "time_X", b.meal,
                "delivery_header", "Delivery", "delivery_description", deliveryText(b),
                "imgurl", base + "/" + b.image, "tax", b.tax, "price_min", b.priceMin,
                "address", b.address, "details", b.details,
                "service_time_text", b.serviceTime, "delivery_time_text", b.deliveryTime,
                "categories", categories, "rate_count", b.comments.size(),
                "rateB", round(all / n), "quality", round(q / n), "delivery", round(d / n), "package", round(k / n),
                "discounts", discounts);
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** "" when the branch delivers nowhere, else its lowest delivery price. */
    private static String deliveryText(Store.Branch b) {
        int min = Integer.MAX_VALUE;
        for (Store.ZonePrice z : b.zones.values())
            if (z.price >= 0) min = Math.min(min, z.price);
        return min == Integer.MAX_VALUE ? "" : "Delivery from " + money(min) + " toman";
    }

    private Map<String, Object> foods(Map<String, String> p, String base) {
        Store.Branch b = store.branches.get(num(p, "branchs_ID", 0));
        if (b == null) return err("Branch not found");
        Store.User u = member(p);
        List<Object> foods = new ArrayList<>(), categories = new ArrayList<>(), feedback = new ArrayList<>(),
                gallery = new ArrayList<>();
        for (Store.Food f : store.foods.values()) {
            if (f.branchId != b.id) continue;
            List<Object> ids = new ArrayList<>();
            for (int c : f.categories) ids.add(obj("ID", c));
            foods.add(obj("ID", f.id, "title_fa", f.title, "description", f.description, "price", f.price,
                    "thumbnail", base + "/" + f.thumbnail, "categories_ID", ids, "full_description", f.fullDescription,
                    "full_img_url", base + "/" + f.fullImage, "food_discount", f.discount,
                    "active", String.valueOf(f.active), "special_offer", f.special));
        }
        for (String[] c : b.foodCategories) categories.add(obj("ID", Integer.parseInt(c[0]), "title_fa", c[1]));
        if ("1".equals(p.get("feedback")))
            for (int i = b.comments.size() - 1; i >= 0; i--) {
                Store.Comment c = b.comments.get(i);
                feedback.add(obj("users_name", c.user, "text", c.text, "created_at_date", c.at.format(DAY), "rate", round(c.rate())));
            }
        for (String[] g : b.gallery) gallery.add(obj("title", g[0], "original", base + "/" + g[1]));
        return ok("delivery_price_text", deliveryText(b), "foods", foods, "categories", categories,
                "orders_active_in_branchs_count", u == null ? 0 : store.activeOrders(u.id, b.id),
                "feedback", feedback, "branch", obj("gallery", gallery));
    }

    private Map<String, Object> help(String base) {
        List<Object> list = new ArrayList<>();
        for (String[] h : store.help) list.add(obj("title", h[0], "url", base + "/v1/page/" + h[1]));
        return ok("help", list);
    }

    private Map<String, Object> events(Map<String, String> p, String base) {
        Store.User u = null;
        if (p.containsKey("users_ID")) {
            u = member(p);
            Map<String, Object> no = refuse(u);
            if (no != null) return no;
        }
        List<Object> list = new ArrayList<>();
        for (Store.Event e : store.events) {
            list.add(obj("Title", e.title, "Date", e.date, "thumbnailUrl", base + "/" + e.thumb,
                    "url", base + "/v1/page/" + e.page, "seen", u != null && u.seenEvents.contains(e.id)));
            if (u != null) u.seenEvents.add(e.id);
        }
        return ok("events", list);
    }

    private Reply referral(String hash) {
        for (Store.User u : store.users.values())
            if (md5(REFERRAL_SALT[0] + u.id + REFERRAL_SALT[1]).equals(hash))
                return page(200, "Invitation", u.name + " invites you: sign up and get "
                        + money(store.referralCredit) + " toman of credit.");
        return page(404, "Not found", "This invitation link is not valid.");
    }

    // ---- sign-up and log-in ------------------------------------------------------------------

    /** Sends a new SMS code; only v1/login checks it, and no reply hands it or its hash out. */
    private void sendCode(Store.User u) {
        String code = String.format("%04d", random.nextInt(10000));
        store.smsCodes.put(u.mobile, code);
        System.out.println("SMS to " + u.mobile + ": " + code);
    }

    private Map<String, Object> register(Map<String, String> p) {
        String name = str(p, "name"), mobile = str(p, "mobile");
        if (name.length() < 3) return err("Enter your name");
        if (!mobile.matches("09\\d{9}")) return err("Enter a valid mobile number");
        Store.User u = store.userByMobile(mobile);
        if (u != null && u.confirmed) return err("This mobile number is already registered", "error", "2");
        if (u == null) u = store.user(name, mobile, false);
        u.name = name;
        device(p, u);
        sendCode(u);
        return ok("users_ID", u.id);
    }

    private Map<String, Object> createCode(Map<String, String> p) {
        Store.User u = store.userByMobile(str(p, "mobile"));
        if (u == null) return err("This mobile number is not registered");
        if (u.blocked) return err("Your account is blocked");
        sendCode(u);
        return ok("users_ID", u.id, "name", u.name);
    }

    private Map<String, Object> login(Map<String, String> p) {
        Store.User u = store.userByMobile(str(p, "mobile"));
        if (u == null) return err("This mobile number is not registered");
        if (u.blocked) return err("Your account is blocked");
        String code = store.smsCodes.get(u.mobile);
        if (code == null || !code.equals(str(p, "register_code"))) return err("The code is not correct");
        store.smsCodes.remove(u.mobile);
        u.confirmed = true;
        device(p, u);
        return ok("users_ID", u.id, "name", u.name);
    }

    private Map<String, Object> logout(Map<String, String> p) {
        Store.Device d = store.devices.get(str(p, "imei_code"));
        if (d != null && d.userId == num(p, "users_ID", -1)) store.devices.remove(str(p, "imei_code"));
        return ok();
    }

    private Map<String, Object> tokenRefresh(Map<String, String> p) {
        if (str(p, "a_token").isEmpty()) return err("No token");
        Store.User u = member(p);
        device(p, u != null && u.confirmed ? u : null);
        return ok();
    }

    // ---- account -----------------------------------------------------------------------------

    private Map<String, Object> userInfo(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        return ok("name", u.name, "mobile", List.of(obj("mobile", u.mobile)), "telephone", List.of(obj("telephone", u.telephone)));
    }

    private Map<String, Object> userEdit(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        String name = str(p, "name"), tel = str(p, "telephone");
        if (name.length() < 3) return err("Enter your name");
        if (!tel.isEmpty() && !tel.matches("\\+?\\d{5,15}")) return err("Enter a valid telephone number");
        u.name = name;
        u.telephone = tel;
        return ok();
    }

    private Map<String, Object> creditList(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) {
            no.put("users_credit_show", "0");
            return no;
        }
        List<Object> list = new ArrayList<>();
        for (int i = u.txns.size() - 1; i >= 0; i--) {
            Store.Txn t = u.txns.get(i);
            list.add(obj("created_at_date", t.at.format(DAY), "created_at_time", t.at.format(CLOCK),
                    "credit_show", money(t.amount), "reason", t.reason, "created_at", t.at.format(STAMP)));
        }
        return ok("users_credit_show", money(u.credit), "credit", list);
    }

    private Map<String, Object> address(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        String action = str(p, "add_edit_delete");
        Store.Address a = store.addresses.get(num(p, "users_address_ID", 0));
        if (!action.equals("add") && (a == null || a.userId != u.id)) return err("Address not found");
        if (action.equals("delete")) {
            store.addresses.remove(a.id);
            return ok();
        }
        if (!action.equals("add") && !action.equals("edit")) return err("Unknown action");
        Store.Zone z = store.zones.get(num(p, "delivery_ID", 0));
        if (z == null) return err("Choose a delivery zone");
        if (str(p, "address").isEmpty()) return err("Enter the address");
        if (action.equals("add")) a = store.address(u, z.id, str(p, "address"));
        a.zoneId = z.id;
        a.text = str(p, "address");
        return ok("address_ID", String.valueOf(a.id));
    }

    private Map<String, Object> delivery(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        int city = num(p, "city_id", 0);
        List<Object> zones = new ArrayList<>(), mine = new ArrayList<>(), branch = new ArrayList<>();
        if ("1".equals(p.get("all_delivery")))
            for (Store.Zone z : store.zones.values())
                if (z.cityId == city)
                    zones.add(obj("ID", z.id, "location", z.name, "latitude", z.lat, "longitude", z.lng, "city_id", z.cityId));
        for (Store.Address a : store.addresses.values())
            if (a.userId == u.id)
                mine.add(obj("ID", String.valueOf(a.id), "address", a.text, "delivery_ID", a.zoneId,
                        "location_name", store.zones.get(a.zoneId).name));
        Store.Branch b = store.branches.get(num(p, "branchs_ID", 0));
        if (b != null)
            for (Store.Zone z : store.zones.values()) {
                Store.ZonePrice zp = b.zones.get(z.id);
                if (z.cityId != b.cityId) continue;
                branch.add(obj("delivery_ID", z.id, "location", z.name, "price", String.valueOf(zp == null ? -1 : zp.price),
                        "gift_allow_from_toman", zp == null ? -1 : zp.allowFrom, "price_gift", zp == null ? -1 : zp.gift,
                        "description", zp == null ? "Not served" : zp.description, "city_id", z.cityId));
            }
        return ok("delivery", zones, "delivery_user", mine, "delivery_branch", branch);
    }

    private Map<String, Object> favorite(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        if (p.containsKey("favorite_add") || p.containsKey("favorite_delete")) {
            boolean add = p.containsKey("favorite_add");
            for (int[] f : foodList(add ? p.get("favorite_add") : p.get("favorite_delete"))) {
                if (add && store.food(f[0]) != null) u.favorites.add(f[0]);
                if (!add) u.favorites.remove(f[0]);
            }
            return ok();
        }
        List<Object> list = new ArrayList<>();
        for (int id : u.favorites) list.add(obj("foods_ID", id));
        return ok("favorite", list);
    }

    // ---- orders ------------------------------------------------------------------------------

    /** Fills the sums of an order the way PaymentType and OrderFinalStep show them. */
    static void price(Store.Order o, Store.Branch b, Store.ZonePrice zone, Store.GiftCode gift) {
        int total = 0, foodOff = 0;
        for (Store.Line l : o.lines) {
            total += l.food.price * l.count;
            foodOff += l.food.price * l.food.discount / 100 * l.count;
        }
        Store.Discount best = null;
        int percent = 0;
        for (Store.Discount d : b.discounts) {
            int pc = d.percentApp > 0 ? d.percentApp : d.percentBranch;
            if (pc > percent) {
                percent = pc;
                best = d;
            }
        }
        int branchOff = 0;
        if (best != null && (best.allowFrom <= 0 || total >= best.allowFrom)) {
            branchOff = (total - foodOff) * percent / 100;
            if (best.max > 0) branchOff = Math.min(branchOff, best.max);
        }
        int giftOff = 0;
        if (gift != null && (gift.allowFrom <= 0 || total > gift.allowFrom)) {
            if (gift.percent > 0) {
                giftOff = (total - foodOff - branchOff) * gift.percent / 100;
                if (gift.max > 0) giftOff = Math.min(giftOff, gift.max);
            } else {
                giftOff = gift.price;
            }
        }
        o.real = total;
        o.discount = foodOff + branchOff + giftOff;
        o.tax = (total - o.discount) * b.tax / 100;
        o.delivery = zone.gift >= 0 && zone.allowFrom < total ? zone.gift : zone.price;
        o.payable = Math.max(0, total - o.discount + o.tax + o.delivery);
    }

    private Map<String, Object> addOrder(Map<String, String> p, String base) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        Store.Branch b = store.branches.get(num(p, "branchs_ID", 0));
        if (b == null) return err("Branch not found");
        if (!b.active) return err("This branch is closed now");
        Store.Address a = store.addresses.get(num(p, "users_address_ID", 0));
        if (a == null || a.userId != u.id) return err("Choose a delivery address");
        Store.ZonePrice zone = b.zones.get(a.zoneId);
        if (zone == null || zone.price < 0) return err("This branch does not deliver to your address");
        Store.Order o = new Store.Order();
        for (int[] f : foodList(str(p, "users_orders_foods"))) {
            Store.Food food = store.food(f[0]);
            if (food == null || food.branchId != b.id || f[1] <= 0) return err("A food of your order is not on the menu");
            if (!food.active) return err(food.title + " is not available now");
            Store.Line l = new Store.Line();
            l.food = food;
            l.count = f[1];
            o.lines.add(l);
        }
        if (o.lines.isEmpty()) return err("Your bag is empty");
        Store.GiftCode gift = null;
        if (!str(p, "discounts_code").isEmpty()) {
            gift = store.giftCodes.get(str(p, "discounts_code"));
            if (gift == null) return err("The discount code is not valid");
        }
        price(o, b, zone, gift);
        if (o.real < b.priceMin) return err("The minimum order is " + money(b.priceMin) + " toman");
        o.id = store.nextOrder++;
        o.userId = u.id;
        o.branchId = b.id;
        o.addressId = a.id;
        o.comment = str(p, "comment");
        o.bank = num(p, "bank_select", 0);
        o.creditUse = "1".equals(p.get("allow_use_credit")) ? Math.min(Math.max(u.credit, 0), o.payable) : 0;
        store.orders.put(o.id, o);
        String url = "";
        if (o.creditUse == o.payable) {
            confirm(u, o);
        } else {
            o.step = -1;
            url = base + "/v1/orders/pay/" + o.id;
        }
        return ok("orders_active_count", store.activeOrders(u.id, 0),
                "orders_active_in_branchs_count", store.activeOrders(u.id, b.id),
                "ordered_code", String.valueOf(o.id), "branchs_title_fa", b.title,
                "url_online_pay", url, "users_credit", u.credit);
    }

    /** A paid order goes to the shop: step 100, and the credit it uses is taken. */
    private void confirm(Store.User u, Store.Order o) {
        o.step = 100;
        if (o.creditUse > 0) store.txn(u, -o.creditUse, "Order " + o.id);
    }

    /** The order payment gateway (url_online_pay). */
    private Reply payOrder(int id) {
        Store.Order o = store.orders.get(id);
        if (o == null || o.step != -1) return page(404, "Not found", "No payment is waiting for this order.");
        String link = SCHEME + ORDER_HOST + "/pay/";
        if (!paid) return backToApp(link + FAILED + "/code/" + o.id);
        Store.User u = store.users.get(o.userId);
        confirm(u, o);
        return backToApp(link + SUCCESSFUL + "/code/" + o.id + "/credit/" + u.credit);
    }

    /** The top-up gateways: v1/credit/add/{user}/{price} (Mellat) and v1/credit/add/samaan/{user}/{price}. */
    private Reply topUp(String[] parts) {
        boolean saman = parts.length == 3 && parts[0].equals("samaan");
        Map<String, String> p = new HashMap<>();
        if (parts.length == (saman ? 3 : 2)) {
            p.put("users_ID", parts[saman ? 1 : 0]);
            p.put("price", parts[saman ? 2 : 1]);
        }
        Store.User u = member(p);
        int price = num(p, "price", 0);
        if (refuse(u) != null || price < 1000 || price > 3000000)
            return page(400, "Payment refused", "The user or the amount is not valid.");
        if (!paid) return backToApp(SCHEME + CHARGE_HOST + "/" + FAILED + "/amount/" + price);
        store.txn(u, price, "Account top-up (" + (saman ? "Saman" : "Mellat") + ")");
        return backToApp(SCHEME + CHARGE_HOST + "/pay/" + SUCCESSFUL + "/credit/" + u.credit + "/amount/" + price);
    }

    private static String stepText(int step) {
        switch (step) {
            case -1: return "Waiting for payment";
            case 102: return "Cooking";
            case 103: return "Cancelled by the branch";
            case 104: return "Sent";
            case 105: return "Delivered";
            case 301: return "Cancelled by you";
            default: return "Waiting for confirmation";
        }
    }

    private Store.Order userOrder(Map<String, String> p, String key) {
        Store.Order o = store.orders.get(num(p, key, 0));
        Store.User u = member(p);
        return o != null && u != null && o.userId == u.id ? o : null;
    }

    private Map<String, Object> orderDetails(Map<String, String> p) {
        Map<String, Object> no = refuse(member(p));
        if (no != null) return no;
        Store.Order o = userOrder(p, "orders_ID");
        if (o == null) return err("Order not found");
        Store.Branch b = store.branches.get(o.branchId);
        List<Object> foods = new ArrayList<>();
        for (Store.Line l : o.lines)
            foods.add(obj("title_fa", l.food.title, "food_price", money(l.food.price * l.count), "foods_ID", l.food.id, "count", l.count));
        return ok("orders_ID", o.id, "price_discount", money(o.discount), "price_real", money(o.real),
                "price_delivery", money(o.delivery), "price_payable", money(o.payable), "price_tax", money(o.tax),
                "step_text", stepText(o.step), "date", o.at.format(DAY), "time", o.at.format(CLOCK),
                "branchs_ID", b.id, "branchs_title_fa", b.title, "step", o.step,
                "cancel_reason", o.cancelReason, "sent_time", o.sentTime, "foods", foods);
    }

    private Map<String, Object> orderList(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        List<Object> list = new ArrayList<>();
        List<Store.Order> mine = new ArrayList<>();
        for (Store.Order o : store.orders.values()) if (o.userId == u.id) mine.add(0, o);
        for (Store.Order o : mine) {
            List<String> foods = new ArrayList<>();
            for (Store.Line l : o.lines) foods.add(l.food.title + " x" + l.count);
            list.add(obj("step", String.valueOf(o.step), "users_orders_ID", String.valueOf(o.id),
                    "branchs_title_fa", store.branches.get(o.branchId).title, "foods_text", String.join(", ", foods),
                    "created_at", o.at.format(DAY) + " " + o.at.format(CLOCK), "price_payable", money(o.payable) + " toman",
                    "step_text", stepText(o.step), "allow_rate", o.step == 105 && !o.rated));
        }
        return ok("orders", list);
    }

    private Map<String, Object> cancelOrder(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        Store.Order o = userOrder(p, "users_orders_ID");
        if (o == null) return err("Order not found");
        if (o.step != 0 && o.step != 100 && o.step != 101) return err("This order can no longer be cancelled");
        o.step = 301;
        o.cancelReason = "Cancelled by the customer";
        if (o.payable > 0) store.txn(u, o.payable, "Refund of order " + o.id);
        return ok("orders_active_count", store.activeOrders(u.id, 0),
                "orders_active_in_branchs_count", store.activeOrders(u.id, o.branchId), "users_credit", u.credit);
    }

    private Map<String, Object> checkGift(Map<String, String> p) {
        Map<String, Object> no = refuse(member(p));
        if (no != null) return no;
        if (!store.branches.containsKey(num(p, "branchs_ID", 0))) return err("Branch not found");
        Store.GiftCode g = store.giftCodes.get(str(p, "discounts_code"));
        if (g == null) return err("The discount code is not valid");
        return ok("discounts", obj("discount_code", g.code, "allow_from_price", g.allowFrom, "max_price", g.max,
                "percent_code", g.percent, "price_code", g.price));
    }

    private Map<String, Object> feedback(Map<String, String> p) {
        Store.User u = member(p);
        Map<String, Object> no = refuse(u);
        if (no != null) return no;
        Store.Order o = userOrder(p, "orders_ID");
        if (o == null) return err("Order not found");
        if (o.step != 105) return err("You can rate an order once it is delivered");
        if (o.rated) return err("You have already rated this order");
        int q = num(p, "quality", 0), d = num(p, "delivery", 0), k = num(p, "package", 0);
        if (q < 1 || q > 5 || d < 1 || d > 5 || k < 1 || k > 5) return err("Rate each item from 1 to 5");
        Store.Comment c = new Store.Comment();
        c.user = u.name;
        c.text = str(p, "text");
        c.quality = q;
        c.delivery = d;
        c.pack = k;
        c.at = LocalDateTime.now();
        store.branches.get(o.branchId).comments.add(c);
        o.rated = true;
        store.txn(u, store.feedbackCredit, "Rating order " + o.id);
        return ok();
    }
}

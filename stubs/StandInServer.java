// Stand-in for the app's own backend server (the *.example hosts), which cannot be had.
// JDK 17 only, one file: run from the repo root as `java stubs/StandInServer.java` (as root: ports 80 and 443).
// Serves HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 for every host name in HOSTS, routing on the last path
// part (`.../<name>.php`, `page.php?level1_id=N`, `/img/<name>.png`). State lives in memory, seeded from
// stubs/standin-data.json (or -Dstub.data=FILE; -Dstub.version=N overrides android_version). SMS codes and reset passwords are written to stdout.
// The certificate is made anew at each start with keytool into target/stub/keystore.p12, and exported into
// target/stub/truststore.p12 (password changeit) for the test JVM. Prints "stand-in ready" (and writes
// target/stub/ready) once both ports listen; stop it by killing the process.

import com.sun.net.httpserver.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StandInServer {
    static final String[] HOSTS = {"member.example", "member.shop.example", "member.store.example", "member.coupons.example",
            "member.rewards-portal.example", "member.app.example", "member.portal.example", "member.menu-service.example",
            "api.pointshop.example"};
    static final Path DIR = Paths.get("target", "stub");
    static final String STOREPASS = "changeit";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /** Endpoints whose callers look only at the HTTP status, so their refusals carry it. */
    static final Set<String> STATUS_ONLY = Set.of("doFixProfile", "doRegisterNotification", "doUnRegisterNotification", "doReadMessage", "getMenu");
    static final SecureRandom RND = new SecureRandom();

    /** A refusal: becomes {"code":code,"reason":reason}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String reason) { super(reason); this.code = code; }
    }

    static final class Member {
        String id, phone, password, username, birthday, sex, mail, cityId, districtId, cityName, districtName, address, subscribed;
        boolean verified;
        String code; long codeUntil;
        int points, periodPoints;
        final List<Map<String, Object>> ledger = new ArrayList<>();   // oldest first
        final List<Map<String, Object>> coupons = new ArrayList<>();
        final Set<String> read = new HashSet<>(), deleted = new HashSet<>(), claimed = new HashSet<>();
        final Map<String, Integer> push = new LinkedHashMap<>();
        { push.put("normal", 0); push.put("point", 0); push.put("activity", 0); }
        String pushToken = "";
    }

    static Map<String, Object> data;
    static final Map<String, Member> byPhone = new LinkedHashMap<>();
    static final Map<String, Member> byToken = new HashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final List<Map<String, Object>> tickets = new ArrayList<>();
    static int nextMember = 1, nextCoupon = 1001;
    static final Map<String, Function<Map<String, String>, Object>> API = new HashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Files.deleteIfExists(DIR.resolve("ready"));
        Path dataFile = Paths.get(System.getProperty("stub.data", "stubs/standin-data.json"));
        int year = LocalDate.now().getYear();   // dates in the data file may say {year}, {year-1} or {year+1}
        data = map(Json.parse(Files.readString(dataFile, StandardCharsets.UTF_8).replace("{year}", "" + year)
                .replace("{year-1}", "" + (year - 1)).replace("{year+1}", "" + (year + 1))));
        seed();
        registerApi();
        SSLContext ssl = makeCertificate();

        HttpHandler h = StandInServer::handle;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", h);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        Files.writeString(DIR.resolve("ready"), "ready\n");
        log("stand-in ready on http://127.0.0.1:80 and https://127.0.0.1:443 (data " + dataFile + ")");
    }

    // ------------------------------------------------------------------ set-up

    static SSLContext makeCertificate() throws Exception {
        Files.createDirectories(DIR);
        for (String f : new String[]{"keystore.p12", "truststore.p12", "standin.crt", "ready"}) Files.deleteIfExists(DIR.resolve(f));
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) san.append("dns:").append(host).append(',');
        san.append("dns:localhost,ip:127.0.0.1");
        String ks = DIR.resolve("keystore.p12").toString(), ts = DIR.resolve("truststore.p12").toString(), crt = DIR.resolve("standin.crt").toString();
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=member.example, O=Stand-in", "-ext", san.toString(), "-ext", "EKU=serverAuth",
                "-keystore", ks, "-storetype", "PKCS12", "-storepass", STOREPASS, "-keypass", STOREPASS);
        keytool("-exportcert", "-alias", "standin", "-keystore", ks, "-storepass", STOREPASS, "-rfc", "-file", crt);
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-keystore", ts, "-storetype", "PKCS12", "-storepass", STOREPASS);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(ks))) { store.load(in, STOREPASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STOREPASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        log("certificate made: " + ks + ", trust store " + ts + " (password " + STOREPASS + ")");
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", cmd) + "\n" + out);
    }

    static void seed() {
        for (Object o : list(data.get("members"))) {
            Map<String, Object> s = map(o);
            Member m = new Member();
            m.id = str(s, "user_id"); m.phone = str(s, "phone"); m.password = str(s, "password");
            m.verified = Boolean.TRUE.equals(s.get("verified"));
            m.username = str(s, "username"); m.birthday = str(s, "birthday"); m.sex = str(s, "sex"); m.mail = str(s, "mail");
            m.address = str(s, "address"); m.subscribed = str(s, "is_subscribed");
            setPlace(m, str(s, "city_id"), str(s, "district_id"), "", "");
            m.points = num(s.get("current_point")); m.periodPoints = num(s.get("period_points"));
            if (s.get("push") != null) map(s.get("push")).forEach((k, v) -> m.push.put(k, num(v)));
            for (Object r : list(s.get("read_messages"))) m.read.add(String.valueOf(r));
            for (Object r : list(s.get("ledger"))) m.ledger.add(new LinkedHashMap<>(map(r)));
            for (Object c : list(s.get("coupons"))) {
                Map<String, Object> cs = map(c);
                m.coupons.add(newCoupon(str(cs, "template_id"), str(cs, "coupon_date_start"), str(cs, "coupon_date_end"), num(cs.get("status"))));
            }
            byPhone.put(m.phone, m);
            nextMember++;
            log("seeded member " + m.phone + " / " + m.password + " (" + m.username + ", verified=" + m.verified + ", " + m.points
                    + " points, " + m.ledger.size() + " ledger records, " + m.coupons.size() + " coupons)");
        }
        log("store passwords: " + map(data.get("store_passwords")).keySet() + "; activity codes: " + activityCodes());
    }

    static String activityCodes() {
        StringBuilder b = new StringBuilder();
        for (Object o : list(data.get("activity_codes"))) {
            Map<String, Object> a = map(o);
            b.append(str(a, "code")).append(codeValid(a) ? " (valid)" : " (not valid today)").append(' ');
        }
        return b.toString().trim();
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        int status = 200; String type = "application/json; charset=utf-8"; byte[] body;
        try {
            Map<String, String> p = params(ex);
            synchronized (StandInServer.class) {
                if (path.contains("/img/") && name.endsWith(".png")) {
                    type = "image/png";
                    body = images.computeIfAbsent(name.substring(0, name.length() - 4), StandInServer::png);
                } else if (name.equals("page.php")) {
                    Object page = map(data.get("pages")).get(p.getOrDefault("level1_id", ""));
                    if (page == null) { status = 404; throw new Fail(404, "查無此頁面"); }
                    type = "text/html; charset=utf-8";
                    body = html(map(page)).getBytes(StandardCharsets.UTF_8);
                } else {
                    String api = name.endsWith(".php") ? name.substring(0, name.length() - 4) : "";
                    Function<Map<String, String>, Object> f = API.get(api);
                    if (f == null) { status = 404; throw new Fail(404, "找不到此服務：" + path); }
                    try {
                        body = Json.write(f.apply(p)).getBytes(StandardCharsets.UTF_8);
                    } catch (Fail fail) {
                        if (STATUS_ONLY.contains(api)) status = fail.code >= 400 && fail.code < 600 ? fail.code : 400;
                        throw fail;
                    }
                }
            }
        } catch (Fail fail) {
            type = "application/json; charset=utf-8";
            body = Json.write(err(fail.code, fail.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500; type = "application/json; charset=utf-8";
            body = Json.write(err(500, "系統錯誤，請稍後再試")).getBytes(StandardCharsets.UTF_8);
        }
        log(ex.getRequestMethod() + " " + (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + status + (type.startsWith("application/json") && body.length < 300 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Query string and url-encoded or multipart form body, merged (the body wins). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0 && ct.startsWith("multipart/form-data")) parseMultipart(ct, raw, p);
        else if (raw.length > 0) parseForm(new String(raw, StandardCharsets.UTF_8), p);
        return p;
    }

    /** The plain fields of a multipart/form-data body (file parts are skipped). */
    static void parseMultipart(String ct, byte[] raw, Map<String, String> into) {
        java.util.regex.Matcher b = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!b.find()) return;
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end), value = part.substring(end + 4);
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            if (!n.find() || head.toLowerCase().contains("filename=")) continue;
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            into.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static byte[] png(String name) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int hue = Math.floorMod(name.hashCode(), 360);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.getHSBColor(hue / 360f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    static String html(Map<String, Object> page) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + str(page, "title") + "</title></head><body><h1>" + str(page, "title") + "</h1>" + str(page, "body") + "</body></html>";
    }

    // ------------------------------------------------------------------ replies and checks

    static Map<String, Object> ok(Object data) { return reply(200, "OK", "data", data); }
    static Map<String, Object> ok(String reason) { return reply(200, reason, "data", new LinkedHashMap<>()); }
    static Map<String, Object> err(int code, String reason) { return reply(code, reason, null, null); }
    static Map<String, Object> reply(int code, String reason, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code); m.put("reason", reason);
        if (key != null) m.put(key, value);
        return m;
    }

    static String need(Map<String, String> p, String key, String reason) {
        String v = p.getOrDefault(key, "").trim();
        if (v.isEmpty()) throw new Fail(400, reason);
        return v;
    }

    static Member auth(Map<String, String> p) {
        Member m = byToken.get(p.getOrDefault("user_token", ""));
        if (m == null) throw new Fail(401, "請重新登入");
        return m;
    }

    static Member byPhoneOrFail(Map<String, String> p) {
        String phone = need(p, "phone", "請輸入手機號碼");
        Member m = byPhone.get(phone);
        if (m == null) throw new Fail(404, "此手機號碼尚未註冊");
        return m;
    }

    static String mail(Map<String, String> p) {
        String mail = p.getOrDefault("email", "").trim().replace(" ", "");
        if (mail.isEmpty()) throw new Fail(400, "請輸入電子郵件");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "電子郵件格式錯誤");
        return mail;
    }

    static String sex(Map<String, String> p) {
        String male = p.getOrDefault("male", "");
        if (!male.equals("0") && !male.equals("1")) throw new Fail(400, "性別資料錯誤");
        return male;
    }

    /** Sets city and district; names come from the catalogue when the ids are known there. */
    static void setPlace(Member m, String cityId, String districtId, String cityName, String districtName) {
        m.cityId = cityId; m.districtId = districtId; m.cityName = cityName; m.districtName = districtName;
        if (cityId.isEmpty()) return;
        for (Object c : list(data.get("cities"))) {
            if (!str(map(c), "city_id").equals(cityId)) continue;
            m.cityName = str(map(c), "city_name");
            if (districtId.isEmpty()) return;
            for (Object d : list(map(c).get("districts")))
                if (str(map(d), "district_id").equals(districtId)) { m.districtName = str(map(d), "district_name"); return; }
            throw new Fail(400, "鄉鎮市區資料錯誤");
        }
        throw new Fail(400, "縣市資料錯誤");
    }

    static void place(Member m, Map<String, String> p) {
        setPlace(m, p.getOrDefault("city_id", "").trim(), p.getOrDefault("district_id", "").trim(),
                p.getOrDefault("city_name", ""), p.getOrDefault("district_name", ""));
    }

    static void sendCode(Member m) {
        m.code = String.format("%06d", RND.nextInt(1_000_000));
        m.codeUntil = System.currentTimeMillis() + 10 * 60_000;
        log("[SMS to " + m.phone + "] verification code " + m.code + " (valid 10 minutes)");
    }

    static int intParam(Map<String, String> p, String key, int dflt) {
        String v = p.getOrDefault(key, "").trim();
        if (v.isEmpty()) return dflt;
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { throw new Fail(400, "參數錯誤：" + key); }
    }

    /** One page of rows: current_page is clamped to total_page = max(1, ceil(n/data_num)). */
    static Map<String, Object> page(Map<String, String> p, List<?> all, String key) {
        int size = intParam(p, "data_num", 10), cur = Math.max(1, intParam(p, "current_page", 1));
        if (size < 1) size = 10;
        int total = Math.max(1, (all.size() + size - 1) / size);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("current_page", Math.min(cur, total));
        m.put("total_page", total);
        m.put(key, cur > total ? List.of() : new ArrayList<>(all.subList((cur - 1) * size, Math.min(all.size(), cur * size))));
        return m;
    }

    static String today() { return LocalDate.now().format(DAY); }
    static LocalDate day(String s) { return LocalDate.parse(s, DAY); }
    static boolean codeValid(Map<String, Object> a) {
        LocalDate now = LocalDate.now();
        return !now.isBefore(day(str(a, "date_start"))) && !now.isAfter(day(str(a, "date_end")));
    }

    static Map<String, Object> template(String id) {
        for (Object o : list(data.get("coupon_templates"))) if (str(map(o), "template_id").equals(id)) return map(o);
        throw new IllegalStateException("unknown coupon template " + id);
    }

    static Map<String, Object> newCoupon(String templateId, String start, String end, int status) {
        Map<String, Object> t = template(templateId), c = new LinkedHashMap<>();
        c.put("coupon_id", String.valueOf(nextCoupon++));
        c.put("coupon_date_start", start);
        c.put("coupon_date_end", end);
        for (String k : new String[]{"img_small", "img_large", "name", "point", "user_tip"}) c.put(k, String.valueOf(t.get(k)));
        c.put("status", status);
        return c;
    }

    /** Unused coupons whose end date is past become expired (status 2). */
    static void expire(Member m) {
        for (Map<String, Object> c : m.coupons)
            if (num(c.get("status")) == 0 && day(str(c, "coupon_date_end")).isBefore(LocalDate.now())) c.put("status", 2);
    }

    static String storeBranch(Map<String, String> p) {
        String pw = need(p, "store_password", "請輸入店家密碼");
        Object branch = map(data.get("store_passwords")).get(pw);
        if (branch == null) throw new Fail(403, "店家密碼錯誤");
        return branch.toString();
    }

    static Map<String, Object> profile(Member m) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("user_id", m.id); d.put("username", m.username);
        d.put("user_qrcode", data.get("image_base") + "qr_" + m.id + ".png");
        d.put("current_point", m.points); d.put("phone", m.phone); d.put("birthday", m.birthday); d.put("sex", m.sex);
        d.put("mail", m.mail); d.put("city_id", m.cityId); d.put("district_id", m.districtId); d.put("city_name", m.cityName);
        d.put("district_name", m.districtName); d.put("address", m.address); d.put("is_subscribed", m.subscribed);
        return d;
    }

    static String pushType(Map<String, String> p) {
        switch (p.getOrDefault("type", "")) {
            case "1": return "normal";
            case "2": return "point";
            case "3": return "activity";
            default: throw new Fail(400, "推播類型錯誤");
        }
    }

    static Map<String, Object> message(Member m, String id) {
        for (Object o : list(data.get("messages")))
            if (str(map(o), "message_id").equals(id) && !m.deleted.contains(id)) return map(o);
        throw new Fail(404, "查無此訊息");
    }

    // ------------------------------------------------------------------ endpoints

    static void registerApi() {
        // ---- account
        API.put("doRegister", p -> {
            String username = need(p, "username", "請輸入姓名"), phone = need(p, "phone", "請輸入手機號碼");
            if (!phone.matches("\\d{10}")) throw new Fail(400, "手機號碼格式錯誤");
            String birthday = p.getOrDefault("birthday", "").trim();
            try { day(birthday); } catch (Exception e) { throw new Fail(400, "生日格式錯誤"); }
            String password = need(p, "password", "請輸入密碼"), mail = mail(p), sex = sex(p);
            Member m = byPhone.get(phone);
            if (m != null && m.verified) throw new Fail(409, "此手機號碼已註冊");
            if (m == null) { m = new Member(); m.id = String.format("M%06d", nextMember++); m.phone = phone; }
            place(m, p);
            m.username = username; m.birthday = birthday; m.password = password; m.mail = mail; m.sex = sex;
            m.address = p.getOrDefault("address", "").trim(); m.subscribed = "1".equals(p.get("is_subscribed")) ? "1" : "0";
            byPhone.put(phone, m);
            log("registered " + phone + " as " + m.id + " (not verified yet)");
            sendCode(m);
            return ok("註冊成功，驗證碼已發送");
        });
        API.put("getVerifyCode", p -> {
            Member m = byPhoneOrFail(p);
            if (m.verified) throw new Fail(409, "此帳號已完成驗證");
            sendCode(m);
            return ok("驗證碼已發送");
        });
        API.put("doVerify", p -> {
            Member m = byPhoneOrFail(p);
            String code = need(p, "code", "請輸入驗證碼");
            if (m.verified) throw new Fail(409, "此帳號已完成驗證");
            if (m.code == null || System.currentTimeMillis() > m.codeUntil) throw new Fail(410, "驗證碼已過期，請重新取得");
            if (!m.code.equals(code)) throw new Fail(403, "驗證碼錯誤");
            m.verified = true; m.code = null;
            log("verified " + m.phone);
            return ok("驗證成功");
        });
        API.put("doLogin", p -> {
            String phone = need(p, "phone", "請輸入手機號碼");
            Member m = byPhone.get(phone);
            if (m == null || !m.password.equals(p.getOrDefault("password", ""))) throw new Fail(403, "手機號碼或密碼錯誤");
            if (!m.verified) throw new Fail(998, "您的帳號尚未完成手機驗證");
            byte[] b = new byte[16]; RND.nextBytes(b);
            String token = HexFormat.of().formatHex(b);
            byToken.put(token, m);
            log("login " + phone + " token " + token);
            return ok(new LinkedHashMap<>(Map.of("user_token", token)));
        });
        API.put("doGetProfile", p -> ok(new ArrayList<>(List.of(profile(auth(p))))));
        API.put("doFixProfile", p -> {
            Member m = auth(p);
            String username = need(p, "username", "請輸入姓名"), mail = mail(p), sex = sex(p);
            Member probe = new Member();
            place(probe, p);
            m.username = username; m.mail = mail; m.sex = sex;
            m.cityId = probe.cityId; m.districtId = probe.districtId; m.cityName = probe.cityName; m.districtName = probe.districtName;
            m.address = p.getOrDefault("address", "").trim(); m.subscribed = "1".equals(p.get("is_subscribed")) ? "1" : "0";
            return ok("資料已更新");
        });
        API.put("doFixPassword", p -> {
            Member m = auth(p);
            String old = need(p, "old_password", "請輸入舊密碼"), neu = need(p, "new_password", "請輸入新密碼");
            if (!m.password.equals(old)) throw new Fail(403, "舊密碼錯誤");
            m.password = neu;
            log("password changed for " + m.phone);
            return ok("密碼已更新");
        });
        API.put("doForget", p -> {
            Member m = byPhoneOrFail(p);
            StringBuilder pw = new StringBuilder();
            for (int i = 0; i < 8; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(RND.nextInt(31)));
            m.password = pw.toString();
            log("[SMS to " + m.phone + "] new password " + m.password);
            return ok("新密碼已發送");
        });
        API.put("getCities", p -> data.get("cities"));   // a bare array
        API.put("getPointRecord", p -> {
            Member m = auth(p);
            List<Map<String, Object>> rows = new ArrayList<>(m.ledger);
            Collections.reverse(rows);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("current_point", m.points);
            d.putAll(page(p, rows, "record_points"));
            d.put("point_notice", data.get("point_notice"));
            return ok(d);
        });

        // ---- push switches
        API.put("doRegisterNotification", p -> {
            Member m = auth(p);
            m.push.put(pushType(p), 1); m.pushToken = p.getOrDefault("token", "");
            return ok("已開啟推播");
        });
        API.put("doUnRegisterNotification", p -> {
            Member m = auth(p);
            m.push.put(pushType(p), 0);
            return ok("已關閉推播");
        });
        API.put("getNotificationStatus", p -> ok(new ArrayList<>(List.of(new LinkedHashMap<>(auth(p).push)))));

        // ---- home, points
        API.put("getVersion", p -> reply(200, "OK", "android_version",
                System.getProperty("stub.version", Objects.toString(System.getenv("STUB_VERSION"), String.valueOf(data.get("android_version"))))));
        API.put("getMain", p -> ok(data.get("main")));
        API.put("getCurrentPoint", p -> {
            Member m = auth(p);
            Map<String, Object> d = new LinkedHashMap<>(), period = map(data.get("point_period"));
            d.put("current_point", m.points);
            d.put("point_date_start", period.get("point_date_start"));
            d.put("point_date_end", period.get("point_date_end"));
            d.put("current_period_date", period.get("current_period_date"));
            d.put("current_period_points", Math.min(m.periodPoints, m.points));
            return ok(d);
        });
        API.put("getPointProduct", p -> { auth(p); return ok(page(p, list(data.get("products")), "products")); });
        API.put("doExchangePoint", p -> {
            Member m = auth(p);
            String id = need(p, "product_id", "請選擇兌換品項");
            Map<String, Object> product = null;
            for (Object o : list(data.get("products"))) if (str(map(o), "product_id").equals(id)) product = map(o);
            if (product == null) throw new Fail(404, "查無此兌換品項");
            String branch = storeBranch(p);
            int cost = num(product.get("point"));
            if (m.points < cost) throw new Fail(402, "點數不足，無法兌換");
            m.points -= cost; m.periodPoints = Math.max(0, m.periodPoints - cost);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("record_date", today()); r.put("record_name", str(product, "name")); r.put("record_branch", branch);
            r.put("record_dollar", ""); r.put("record_point", "-" + cost);
            m.ledger.add(r);
            log("exchange " + m.phone + " " + id + " -" + cost + " at " + branch + ", balance " + m.points);
            return ok("兌換成功");
        });

        // ---- coupons
        API.put("getCoupon", p -> {
            Member m = auth(p);
            expire(m);
            String type = p.getOrDefault("type", "1");
            if (!type.equals("1") && !type.equals("2")) throw new Fail(400, "票券類型錯誤");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : m.coupons)
                if ((num(c.get("status")) == 0) == type.equals("1")) rows.add(c);
            if (rows.isEmpty()) throw new Fail(404, "目前沒有票券");   // the app shows its empty-tab text on a code other than 200
            return ok(page(p, rows, "coupons"));
        });
        API.put("getCouponActivity", p -> {
            for (Object o : list(data.get("activity_codes"))) if (codeValid(map(o))) return ok("活動進行中");
            throw new Fail(404, "目前沒有進行中的活動");
        });
        API.put("doGetCoupon", p -> {
            Member m = auth(p);
            String code = need(p, "code", "請輸入序號").toUpperCase(Locale.ROOT);
            for (Object o : list(data.get("activity_codes"))) {
                Map<String, Object> a = map(o);
                if (!str(a, "code").equalsIgnoreCase(code)) continue;
                if (!codeValid(a)) throw new Fail(410, "此序號不在活動期間內");
                if (!m.claimed.add(str(a, "code"))) throw new Fail(409, "您已兌換過此序號");
                Map<String, Object> t = template(str(a, "template_id"));
                m.coupons.add(newCoupon(str(t, "template_id"), today(), LocalDate.now().plusDays(num(t.get("valid_days"))).format(DAY), 0));
                log("code " + code + " claimed by " + m.phone);
                return ok("兌換成功");
            }
            throw new Fail(404, "序號錯誤");
        });
        API.put("doExchangeCoupon", p -> {
            Member m = auth(p);
            expire(m);
            String id = need(p, "coupon_id", "請選擇票券");
            Map<String, Object> coupon = null;
            for (Map<String, Object> c : m.coupons) if (str(c, "coupon_id").equals(id)) coupon = c;
            if (coupon == null) throw new Fail(404, "查無此票券");
            int status = num(coupon.get("status"));
            if (status == 1) throw new Fail(409, "此票券已使用");
            if (status == 2) throw new Fail(410, "此票券已過期");
            String branch = storeBranch(p);
            coupon.put("status", 1);
            log("coupon " + id + " used by " + m.phone + " at " + branch);
            return ok("票券已使用");
        });

        // ---- messages
        API.put("getMessage", p -> {
            Member m = auth(p);
            String type = p.getOrDefault("type", "1");
            if (!type.equals("1") && !type.equals("2")) throw new Fail(400, "訊息類型錯誤");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object o : list(data.get("messages"))) {
                Map<String, Object> msg = new LinkedHashMap<>(map(o));
                if (!str(msg, "type").equals(type) || m.deleted.contains(str(msg, "message_id"))) continue;
                msg.put("status", m.read.contains(str(msg, "message_id")) ? 1 : 0);
                rows.add(msg);
            }
            rows.sort(Comparator.comparing((Map<String, Object> x) -> str(x, "message_date_start")).reversed());
            return ok(page(p, rows, "messages"));
        });
        API.put("doReadMessage", p -> {
            Member m = auth(p);
            m.read.add(str(message(m, need(p, "message_id", "請選擇訊息")), "message_id"));
            return ok("已讀");
        });
        API.put("doRemoveMessage", p -> {
            Member m = auth(p);
            m.deleted.add(str(message(m, need(p, "message_id", "請選擇訊息")), "message_id"));
            return ok("已刪除");
        });

        // ---- catalogue and service
        API.put("getAllBranchInfo", p -> ok(data.get("counties")));
        API.put("getMenu", p -> ok(data.get("menu")));
        API.put("getQuestion", p -> ok(data.get("questions")));
        API.put("getLink", p -> ok(data.get("links")));
        API.put("getShoppingLink", p -> ok(data.get("shop_links")));
        API.put("doSendService", p -> {
            String name = need(p, "name", "請輸入姓名"), phone = need(p, "phone", "請輸入聯絡電話");
            String mail = need(p, "mail", "請輸入電子郵件"), qid = need(p, "question_id", "請選擇問題類型"), content = need(p, "content", "請輸入問題內容");
            if (!mail.replace(" ", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "電子郵件格式錯誤");
            boolean known = false;
            for (Object o : list(data.get("questions"))) known |= str(map(o), "question_id").equals(qid);
            if (!known) throw new Fail(400, "問題類型錯誤");
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("ticket_id", tickets.size() + 1); t.put("name", name); t.put("phone", phone); t.put("mail", mail.replace(" ", ""));
            t.put("question_id", qid); t.put("content", content); t.put("time", LocalDateTime.now().toString());
            tickets.add(t);
            log("service ticket " + Json.write(t));
            return ok(new LinkedHashMap<>(Map.of("ticket_id", tickets.size())));
        });
    }

    // ------------------------------------------------------------------ small helpers and JSON

    static void log(String s) { System.out.println("[stand-in " + LocalTime.now().withNano(0) + "] " + s); System.out.flush(); }
    @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o == null ? List.of() : (List<Object>) o; }
    static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : v.toString(); }
    static int num(Object o) { return o == null ? 0 : o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim()); }

    /** A small JSON reader (objects → LinkedHashMap, arrays → ArrayList, numbers → Long/Double) and writer. */
    static final class Json {
        private final String s; private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.error("trailing text");
            return v;
        }

        private RuntimeException error(String what) { return new IllegalArgumentException("JSON: " + what + " at offset " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char next() { ws(); if (i >= s.length()) throw error("unexpected end"); return s.charAt(i); }
        private void expect(char c) { if (next() != c) throw error("expected '" + c + "'"); i++; }

        private Object value() {
            char c = next();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') { i++; return m; }
                do { String k = string(); expect(':'); m.put(k, value()); } while (comma());
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (next() == ']') { i++; return l; }
                do l.add(value()); while (comma());
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected character");
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private boolean comma() { if (next() == ',') { i++; return true; } return false; }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

        private static void write(StringBuilder b, Object o) {
            if (o == null || o instanceof Number || o instanceof Boolean) { b.append(o); return; }
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { b.append(sep); quote(b, e.getKey().toString()); b.append(':'); write(b, e.getValue()); sep = ","; }
                b.append('}');
                return;
            }
            if (o instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object v : (Collection<?>) o) { b.append(sep); write(b, v); sep = ","; }
                b.append(']');
                return;
            }
            quote(b, o.toString());
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}

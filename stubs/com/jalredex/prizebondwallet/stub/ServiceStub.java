/*
 * A stand-in for the app's JSON web service, used by the start command and the tests. It keeps
 * everything in memory, loaded from seed.json beside this class: accounts and passwords, profiles,
 * stored bond ranges, draws with their winning numbers, and the settings sent at start-up. Checks
 * and worth are computed from that data, draw files are built from the draws, and every mail the
 * service would send goes to the outbox list instead.
 *
 * Protocol: POST /service/<name> with a JSON body. A body without a Key issued here gets
 * {"Response":false,"Key":..,"Token":..,"Auth":false}; with a known Key the endpoint runs and the
 * answer carries its fields plus "Response":true and a fresh "Token" (the token's hash is not
 * checked). GET /files/<Filename> serves a draw file (gzip'd JSON), GET /results/<id>-<no>.txt a
 * draw's winning numbers as text, and GET /reset/<code> the password reset link sent by mail.
 */
package com.jalredex.prizebondwallet.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ServiceStub {
    static final String SEED = "/com/jalredex/prizebondwallet/stub/seed.json";
    static final String[] PRIZE_NAMES = {"First Prize", "Second Prize", "Third Prize"};
    static final String[] SEED_PRIZES = {"first", "second", "third"};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A mail the service would have sent. */
    public static final class Mail {
        public final String to, subject, body;

        public Mail(String to, String subject, String body) {
            this.to = to; this.subject = subject; this.body = body;
        }

        @Override
        public String toString() {
            return "To: " + to + "\nSubject: " + subject + "\n\n" + body;
        }
    }

    static final class Denom {
        final int id;
        final long value;
        final long[] amounts;
        final List<Draw> draws = new ArrayList<>(); // newest first

        Denom(JsonObject j) {
            id = j.get("id").getAsInt();
            value = j.get("value").getAsLong();
            amounts = GSON.fromJson(j.get("prizes"), long[].class);
        }
    }

    static final class Draw {
        final Denom denom;
        final int no;
        final String date, city;
        final boolean hasFile;
        final List<int[]> prizes = new ArrayList<>(); // first, second, third
        byte[] gzip;
        String fileKey;

        Draw(Denom d, JsonObject j) {
            denom = d;
            no = j.get("no").getAsInt();
            date = j.get("date").getAsString();
            city = j.get("city").getAsString();
            hasFile = j.get("file").getAsBoolean();
            for (String k : SEED_PRIZES) prizes.add(GSON.fromJson(j.get(k), int[].class));
        }

        String fileName() { return "draw-" + denom.id + "-" + no + ".gz"; }
        String label() { return no + " - " + date + " (" + city + ")"; }
        LocalDate day() { return LocalDate.parse(date, DATE); }
    }

    static final class Account {
        final int id;
        String email, password, fullName, mobile, firebaseToken = "", photoUrl = "", userLink = "";
        final Map<String, String> social = new HashMap<>(); // provider -> UniqueId

        Account(int id, String fullName, String email, String password, String mobile) {
            this.id = id; this.fullName = fullName; this.email = email; this.password = password; this.mobile = mobile;
        }
    }

    static final class Prof {
        final int id, userId;
        String title, description;

        Prof(int id, int userId, String title, String description) {
            this.id = id; this.userId = userId; this.title = title; this.description = description;
        }
    }

    static final class Row {
        final long id;
        final int userId, profileId, denomId, from, to;

        Row(long id, int userId, int profileId, int denomId, int from, int to) {
            this.id = id; this.userId = userId; this.profileId = profileId; this.denomId = denomId; this.from = from; this.to = to;
        }

        long total() { return to - from + 1L; }
    }

    /** Mail the service sent, oldest first. */
    public final List<Mail> outbox = Collections.synchronizedList(new ArrayList<>());
    /** Feedback requests as received (each also goes to the outbox, to the support address). */
    public final List<JsonObject> feedback = Collections.synchronizedList(new ArrayList<>());
    /** The seed's settings; changes take effect on the next request. */
    public volatile JsonObject settings;

    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Denom> denoms = new LinkedHashMap<>();
    private final Map<String, Draw> files = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Prof> profiles = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final Map<String, Integer> resetCodes = new HashMap<>();
    private JsonArray schedule = new JsonArray();
    private int nextAccountId, nextProfileId;
    private long nextRowId;
    private HttpServer server;
    private ExecutorService executor;

    // ---- lifecycle ----

    public static ServiceStub start(int port) {
        ServiceStub stub = new ServiceStub();
        stub.reset();
        try {
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stub.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "service-stub");
            t.setDaemon(true); // lets a test JVM exit without stop()
            return t;
        });
        stub.server.createContext("/", stub::handle);
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        return stub;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }

    /** The FirebaseToken last stored for an account, or null for an unknown account. */
    public synchronized String firebaseToken(int userId) {
        Account a = accountById(userId);
        return a == null ? null : a.firebaseToken;
    }

    /** Reloads the seed (settings, accounts, profiles, bonds, draws); keeps the issued keys. */
    public synchronized void reset() {
        JsonObject seed;
        try (InputStream in = ServiceStub.class.getResourceAsStream(SEED)) {
            if (in == null) throw new IllegalStateException(SEED + " is not on the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings = seed.getAsJsonObject("settings");
        denoms.clear(); files.clear(); accounts.clear(); profiles.clear(); rows.clear(); resetCodes.clear();
        outbox.clear(); feedback.clear();
        for (JsonElement e : seed.getAsJsonArray("denominations")) {
            Denom d = new Denom(e.getAsJsonObject());
            for (JsonElement de : e.getAsJsonObject().getAsJsonArray("draws")) {
                Draw w = new Draw(d, de.getAsJsonObject());
                if (w.hasFile) {
                    w.gzip = gzip(GSON.toJson(drawFile(w)));
                    w.fileKey = md5(w.gzip);
                    files.put(w.fileName(), w);
                }
                d.draws.add(w);
            }
            d.draws.sort(Comparator.comparing(Draw::day).thenComparingInt(w -> w.no).reversed());
            denoms.put(d.id, d);
        }
        schedule = seed.getAsJsonArray("schedule");
        nextAccountId = nextProfileId = 1;
        nextRowId = 1;
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject j = e.getAsJsonObject();
            Account a = new Account(j.get("id").getAsInt(), j.get("fullName").getAsString(), j.get("email").getAsString(),
                    j.get("password").getAsString(), j.get("mobile").getAsString());
            accounts.add(a);
            nextAccountId = Math.max(nextAccountId, a.id + 1);
            for (JsonElement pe : j.getAsJsonArray("profiles")) {
                JsonObject pj = pe.getAsJsonObject();
                Prof p = new Prof(pj.get("id").getAsInt(), a.id, pj.get("title").getAsString(), pj.get("description").getAsString());
                profiles.add(p);
                nextProfileId = Math.max(nextProfileId, p.id + 1);
                for (JsonElement be : pj.getAsJsonArray("bonds")) {
                    JsonObject bj = be.getAsJsonObject();
                    Row r = new Row(bj.get("id").getAsLong(), a.id, p.id, bj.get("prizeBond").getAsInt(),
                            bondNo(bj.get("from").getAsString()), bondNo(bj.get("to").getAsString()));
                    rows.add(r);
                    nextRowId = Math.max(nextRowId, r.id + 1);
                }
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/service/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                send(ex, 200, "application/json", GSON.toJson(service(path.substring(9), body)).getBytes(UTF_8));
            } else if (path.startsWith("/files/") && fileByName(path.substring(7)) != null) {
                send(ex, 200, "application/gzip", fileByName(path.substring(7)).gzip);
            } else {
                String text = path.startsWith("/results/") && path.endsWith(".txt")
                        ? resultsText(path.substring(9, path.length() - 4))
                        : path.startsWith("/reset/") ? resetPassword(path.substring(7)) : null;
                send(ex, text == null ? 404 : 200, "text/plain; charset=utf-8", (text == null ? "Not found\n" : text).getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized Draw fileByName(String name) { return files.get(name); }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    synchronized JsonObject service(String name, String body) {
        JsonObject req = new JsonObject();
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException ignored) {
            // not a JSON object: treated as an empty request
        }
        if (!keys.contains(str(req, "Key"))) {
            String key = hex();
            keys.add(key);
            return obj("Response", false, "Key", key, "Token", hex(), "Auth", false);
        }
        JsonObject out;
        try {
            out = dispatch(name, req);
        } catch (IllegalArgumentException e) {
            out = fail(e.getMessage());
        }
        out.addProperty("Response", true);
        out.addProperty("Token", hex());
        return out;
    }

    private JsonObject dispatch(String name, JsonObject req) {
        switch (name) {
            case "initialize": return initialize(req);
            case "drawschedule": return drawSchedule();
            case "draws": return obj(ok("The draws are listed."), "Draws", drawsJson(denom(req)));
            case "drawresult": return drawResult(req);
            case "checkbonds": return checkBonds(req);
            case "signup": return signUp(req);
            case "login": return login(req);
            case "updatefirebasetoken": return updateFirebaseToken(req);
            case "forgotpassword": return forgotPassword(req);
            case "changepassword": return changePassword(req);
            case "createpassword": return createPassword(req);
            case "editaccount": return editAccount(req);
            case "profiles": return obj(ok("Your profiles are listed."), "Profiles", profilesJson(user(req).id));
            case "addprofile": return saveProfile(req);
            case "deleteprofile": return deleteProfile(req);
            case "walletworth": return walletWorth(req);
            case "userbonds": return userBonds(req);
            case "addbonds": return addBonds(req);
            case "removebonds": return removeBonds(req);
            case "feedback": return sendFeedback(req);
            case "emailbonds": return emailBonds(req);
            default: return fail("The service has no method called \"" + name + "\".");
        }
    }

    // ---- draws ----

    private JsonObject initialize(JsonObject req) {
        JsonObject s = settings;
        int changeVersion = s.get("ChangeVersion").getAsInt();
        boolean stable = compareVersions(str(req, "Version"), s.get("MinVersion").getAsString()) >= 0;
        JsonObject out = ok(stable ? "The app data was loaded." : s.get("AppUpdateMessage").getAsString());
        out.addProperty("IsChange", !bool(req, "IsInitialize") || num(req, "ChangeVersion") != changeVersion);
        out.addProperty("IsStable", stable);
        if (!stable) out.addProperty("AppUpdateMessage", s.get("AppUpdateMessage").getAsString());
        JsonArray bonds = new JsonArray();
        List<Draw> latest = new ArrayList<>();
        for (Denom d : denoms.values()) {
            bonds.add(obj("PrizeBondId", d.id, "Denomination", String.valueOf(d.value), "PrizeBond", d.value));
            if (!d.draws.isEmpty()) latest.add(d.draws.get(0));
        }
        latest.sort(Comparator.comparing(Draw::day).reversed().thenComparingInt(w -> w.denom.id));
        JsonArray latestJson = new JsonArray();
        for (Draw w : latest) {
            latestJson.add(obj("PrizeBond", w.denom.id, "DrawDate", w.date, "DrawNo", w.no, "City", w.city,
                    "Detail", "Rs." + w.denom.value + " draw no. " + w.no + " held at " + w.city + " on " + w.date));
        }
        JsonElement info = s.get("InfoData"), record = s.get("ChangeRecord");
        String infoJson = info.isJsonPrimitive() ? info.getAsString() : GSON.toJson(info);
        StringBuilder rec = new StringBuilder();
        if (record.isJsonArray()) {
            for (JsonElement e : record.getAsJsonArray()) rec.append(rec.length() > 0 ? "," : "").append(e.getAsString());
        } else {
            rec.append(record.getAsString());
        }
        return obj(out, "PrizeBonds", bonds, "ScrollText", s.get("ScrollText").getAsString(),
                "InfoData", b64(b64(infoJson)), "ChangeVersion", changeVersion,
                "ShowPrivacyPolicy", s.get("ShowPrivacyPolicy").getAsBoolean(), "LatestDraws", latestJson,
                "News", s.has("News") ? s.get("News").getAsString() : "", "ChangeRecord", b64(b64(rec.toString())));
    }

    private JsonObject drawSchedule() {
        JsonArray list = new JsonArray();
        int sno = 1;
        for (JsonElement e : schedule) {
            JsonObject j = e.getAsJsonObject();
            Denom d = denoms.get(j.get("PrizeBond").getAsInt());
            list.add(obj("SNo", sno++, "City", j.get("City").getAsString(), "PrizeBond", "Rs." + d.value,
                    "DrawDate", j.get("DrawDate").getAsString(), "DrawNo", j.get("DrawNo").getAsInt()));
        }
        return obj(ok("The upcoming draws are listed."), "DrawSchedule", list);
    }

    private JsonArray drawsJson(Denom d) {
        JsonArray list = new JsonArray();
        list.add(obj("DrawNo", 0, "Draw", "All Draws", "DrawMaster", ""));
        for (Draw w : d.draws) {
            String master = !w.hasFile ? "" : b64(GSON.toJson(obj("FileURL", baseUrl() + "/files/" + w.fileName(),
                    "Filename", w.fileName(), "FileKey", w.fileKey, "State", 1)));
            list.add(obj("DrawNo", w.no, "Draw", w.label(), "DrawMaster", master));
        }
        return list;
    }

    private JsonObject drawResult(JsonObject req) {
        Draw w = draw(denom(req), (int) num(req, "DrawNo"));
        return obj(ok("Result of draw no. " + w.no + "."), "DrawResult", obj(
                "FirstPrize", joinNumbers(w.prizes.get(0), ", "), "SecondPrize", joinNumbers(w.prizes.get(1), ", "),
                "DrawURL", baseUrl() + "/results/" + w.denom.id + "-" + w.no + ".txt"));
    }

    private synchronized String resultsText(String name) {
        Matcher m = Pattern.compile("(\\d+)-(\\d+)").matcher(name);
        if (!m.matches()) return null;
        Denom d = denoms.get(Integer.parseInt(m.group(1)));
        Draw w = null;
        if (d != null) for (Draw x : d.draws) if (x.no == Integer.parseInt(m.group(2))) w = x;
        if (w == null) return null;
        StringBuilder sb = new StringBuilder("Rs." + d.value + " Prize Bond Draw No. " + w.no + "\nHeld at "
                + w.city + " on " + w.date + "\n");
        for (int i = 0; i < 3; i++) {
            sb.append("\n").append(PRIZE_NAMES[i]).append(" of Rs.").append(money(d.amounts[i]))
                    .append(i == 0 ? "" : " each").append("\n").append(joinNumbers(w.prizes.get(i), "  ")).append("\n");
        }
        return sb.toString();
    }

    /** The draw file's JSON, in the shape of the app's profiles.Wallet. */
    private static JsonObject drawFile(Draw w) {
        JsonArray groups = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonArray ids = new JsonArray();
            for (int n : w.prizes.get(i)) ids.add(n);
            groups.add(obj("name", PRIZE_NAMES[i], "value", w.denom.amounts[i], "ids", ids));
        }
        return obj("profileId", w.denom.id, "title", w.date, "subtitle", w.label(), "count", w.no,
                "note", w.city, "groups", groups);
    }

    private JsonObject checkBonds(JsonObject req) {
        Denom d = denom(req);
        int drawNo = (int) num(req, "DrawNo");
        List<Draw> draws = drawNo == 0 ? d.draws : List.of(draw(d, drawNo));
        List<int[]> ranges = ranges(req);
        JsonArray wins = new JsonArray();
        for (Draw w : draws) {
            for (int i = 0; i < 3; i++) {
                int[] numbers = w.prizes.get(i).clone();
                Arrays.sort(numbers);
                for (int n : numbers) {
                    if (ranges.stream().noneMatch(r -> r[0] <= n && n <= r[1])) continue;
                    wins.add(obj("BondId", "", "PrizeBond", d.id, "DrawDate", w.date, "Draw", w.label(), "DrawNo", w.no,
                            "City", w.city, "PrizeType", PRIZE_NAMES[i], "BondNo", six(n), "PrizeAmount", d.amounts[i]));
                }
            }
        }
        String msg = wins.size() == 0 ? "None of these prize bonds won in the selected draw."
                : "Congratulations! " + wins.size() + " of these prize bonds won.";
        return obj(ok(msg), "WinBonds", wins);
    }

    // ---- accounts ----

    private JsonObject signUp(JsonObject req) {
        String name = str(req, "FullName").trim(), email = str(req, "Email").trim(), password = str(req, "Password");
        if (name.isEmpty()) return fail("Please enter your full name.");
        if (!validEmail(email)) return fail("Please enter a valid e-mail address.");
        if (password.isEmpty()) return fail("Please choose a password.");
        if (accountByEmail(email) != null) return fail("An account with the e-mail " + email + " already exists.");
        newAccount(name, email, password, str(req, "MobileNo").trim());
        return ok("Your account has been created. You can log in now.");
    }

    private JsonObject login(JsonObject req) {
        String with = str(req, "LoginWith");
        Account a;
        if (with.equals("User")) {
            String username = str(req, "Username").trim();
            a = accountByEmail(username);
            if (a == null) for (Account x : accounts) if (!username.isEmpty() && username.equals(x.mobile)) a = x;
            if (a == null || a.password.isEmpty() || !a.password.equals(str(req, "Password"))) {
                JsonObject out = fail("The e-mail address or password is incorrect.");
                out.addProperty("StatusCode", 201);
                return out;
            }
        } else if (with.equals("Facebook") || with.equals("GoogleSignIn")) {
            String uid = str(req, "UniqueId"), email = str(req, "Email").trim();
            if (uid.isEmpty()) return fail("The " + with + " sign-in did not give an account id.");
            a = null;
            for (Account x : accounts) if (uid.equals(x.social.get(with))) a = x;
            if (a == null && !email.isEmpty()) a = accountByEmail(email);
            if (a == null) a = newAccount(str(req, "FullName").trim(), email, "", "");
            a.social.put(with, uid);
            if (!str(req, "PhotoURL").isEmpty()) a.photoUrl = str(req, "PhotoURL");
            if (!str(req, "UserLink").isEmpty()) a.userLink = str(req, "UserLink");
        } else {
            return fail("Unknown login type \"" + with + "\".");
        }
        if (req.has("FirebaseToken") && !req.get("FirebaseToken").isJsonNull()) a.firebaseToken = str(req, "FirebaseToken");
        final int id = a.id;
        return obj(ok("You are logged in."), "User", userJson(a), "Profiles", profilesJson(a.id),
                "TotalRows", rows.stream().filter(r -> r.userId == id).count());
    }

    private JsonObject updateFirebaseToken(JsonObject req) {
        user(req).firebaseToken = str(req, "FirebaseToken");
        return ok("The notification token was saved.");
    }

    private JsonObject forgotPassword(JsonObject req) {
        String email = str(req, "Email").trim();
        Account a = accountByEmail(email);
        if (a == null) return fail("No account was found with the e-mail " + email + ".");
        String code = hex().toLowerCase(Locale.ROOT);
        resetCodes.put(code, a.id);
        outbox.add(new Mail(a.email, "Reset your Prize Bond Wallet password", "Dear " + a.fullName + ",\n\n"
                + "We received a request to reset the password of your Prize Bond Wallet account.\n"
                + "Open this link to get a new password:\n" + baseUrl() + "/reset/" + code + "\n\n"
                + "If you did not ask for this, you can ignore this mail.\n"));
        return ok("We have sent password reset instructions to " + a.email + ".");
    }

    private synchronized String resetPassword(String code) {
        Integer id = resetCodes.remove(code);
        Account a = id == null ? null : accountById(id);
        if (a == null) return null;
        a.password = hex().substring(0, 8).toLowerCase(Locale.ROOT);
        return "Your new Prize Bond Wallet password is: " + a.password + "\nLog in with it and change it in the app.\n";
    }

    private JsonObject changePassword(JsonObject req) {
        Account a = user(req);
        if (!a.password.equals(str(req, "Password"))) return fail("Your current password is incorrect.");
        if (str(req, "NewPassword").isEmpty()) return fail("Please enter a new password.");
        a.password = str(req, "NewPassword");
        return ok("Your password has been changed.");
    }

    private JsonObject createPassword(JsonObject req) {
        Account a = user(req);
        if (str(req, "Password").isEmpty()) return fail("Please enter a password.");
        a.password = str(req, "Password");
        if (!str(req, "FullName").trim().isEmpty()) a.fullName = str(req, "FullName").trim();
        a.mobile = str(req, "MobileNo").trim();
        return ok("Your password has been created.");
    }

    private JsonObject editAccount(JsonObject req) {
        Account a = user(req);
        String name = str(req, "FullName").trim(), email = str(req, "Email").trim();
        if (name.isEmpty()) return fail("Please enter your full name.");
        if (!validEmail(email)) return fail("Please enter a valid e-mail address.");
        Account other = accountByEmail(email);
        if (other != null && other != a) return fail("Another account already uses the e-mail " + email + ".");
        a.fullName = name;
        a.email = email;
        a.mobile = str(req, "MobileNo").trim();
        return ok("Your account has been updated.");
    }

    // ---- profiles ----

    private JsonObject saveProfile(JsonObject req) {
        Account a = user(req);
        int id = (int) num(req, "ProfileId");
        String title = str(req, "ProfileTitle").trim(), desc = str(req, "ProfileDescription").trim();
        if (title.isEmpty()) return fail("Please enter a profile title.");
        for (Prof p : profiles) {
            if (p.userId == a.id && p.id != id && p.title.equalsIgnoreCase(title))
                return fail("You already have a profile called \"" + p.title + "\".");
        }
        if (id == 0) {
            addProfile(a.id, title, desc);
        } else {
            Prof p = profile(a, id);
            p.title = title;
            p.description = desc;
        }
        return obj(ok(id == 0 ? "The profile \"" + title + "\" was added." : "The profile was saved."),
                "Profiles", profilesJson(a.id));
    }

    private JsonObject deleteProfile(JsonObject req) {
        Account a = user(req);
        Prof p = profile(a, (int) num(req, "ProfileId"));
        if (profiles.stream().filter(x -> x.userId == a.id).count() <= 1)
            return obj(fail("You cannot delete your only profile."), "Profiles", profilesJson(a.id));
        profiles.remove(p);
        rows.removeIf(r -> r.profileId == p.id);
        return obj(ok("The profile \"" + p.title + "\" and its prize bonds were deleted."), "Profiles", profilesJson(a.id));
    }

    // ---- bonds ----

    private JsonObject walletWorth(JsonObject req) {
        Account a = user(req);
        int pid = (int) num(req, "ProfileId");
        if (pid != 0) profile(a, pid);
        JsonArray list = new JsonArray();
        for (Denom d : denoms.values()) {
            long count = 0;
            for (Row r : rows) if (r.userId == a.id && r.denomId == d.id && (pid == 0 || r.profileId == pid)) count += r.total();
            list.add(obj("PrizeBondId", d.id, "Denomination", String.valueOf(d.value), "NoBond", count, "Worth", count * d.value));
        }
        return obj(ok("Your wallet worth is listed."), "WalletWorth", list);
    }

    private JsonObject userBonds(JsonObject req) {
        Account a = user(req);
        int pid = (int) num(req, "ProfileId");
        if (pid != 0) profile(a, pid);
        Denom d = denom(req);
        JsonArray list = new JsonArray();
        rows.stream().filter(r -> r.userId == a.id && r.denomId == d.id && (pid == 0 || r.profileId == pid))
                .sorted(Comparator.comparingInt(r -> r.from))
                .forEach(r -> list.add(obj("BondId", String.valueOf(r.id), "PrizeBond", String.valueOf(d.id),
                        "FromRange", r.from, "ToRange", r.to, "Total", String.valueOf(r.total()), "Worth", r.total() * d.value)));
        return obj(ok("Your prize bonds are listed."), "Draws", drawsJson(d), "UserBonds", list);
    }

    private JsonObject addBonds(JsonObject req) {
        Account a = user(req);
        Prof p = profile(a, (int) num(req, "ProfileId"));
        Denom d = denom(req);
        List<int[]> ranges = ranges(req);
        if (ranges.isEmpty()) return fail("Please enter at least one prize bond.");
        List<int[]> taken = new ArrayList<>();
        for (Row r : rows) if (r.profileId == p.id && r.denomId == d.id) taken.add(new int[]{r.from, r.to});
        for (int[] n : ranges) {
            for (int[] t : taken) {
                if (n[0] <= t[1] && t[0] <= n[1])
                    return fail("Prize bond " + six(Math.max(n[0], t[0])) + " is already in the profile \"" + p.title + "\".");
            }
            taken.add(n);
        }
        long total = 0;
        for (int[] n : ranges) total += addRow(a.id, p.id, d.id, n[0], n[1]).total();
        return ok(total + " Rs." + d.value + " prize bond" + (total == 1 ? " was" : "s were") + " added to \"" + p.title + "\".");
    }

    private JsonObject removeBonds(JsonObject req) {
        Account a = user(req);
        Set<Long> ids = new HashSet<>();
        Matcher m = Pattern.compile("\\d+").matcher(str(req, "RemoveIds"));
        while (m.find()) ids.add(Long.parseLong(m.group()));
        int before = rows.size();
        rows.removeIf(r -> r.userId == a.id && ids.contains(r.id));
        int removed = before - rows.size();
        if (removed == 0) return fail("None of the selected prize bonds were found.");
        return ok(removed + " prize bond row" + (removed == 1 ? " was" : "s were") + " removed.");
    }

    private JsonObject sendFeedback(JsonObject req) {
        String name = str(req, "FullName"), email = str(req, "Email"), message = str(req, "Message").trim();
        if (message.isEmpty()) return fail("Please write your feedback first.");
        feedback.add(req.deepCopy());
        outbox.add(new Mail(settings.get("SupportEmail").getAsString(), "Feedback from " + name,
                "From: " + name + " <" + email + ">\nApp: " + str(req, "App") + "\n\n" + message + "\n"));
        return ok("Thank you for your feedback.");
    }

    private JsonObject emailBonds(JsonObject req) {
        String to = str(req, "ReceiverEmail").trim(), title = str(req, "ProfileTitle");
        if (!validEmail(to)) return fail("Please enter a valid e-mail address.");
        Denom d = denom(req);
        List<int[]> ranges = ranges(req);
        if (ranges.isEmpty()) return fail("Please select the prize bonds to send.");
        StringBuilder body = new StringBuilder(str(req, "Username") + " has shared these Rs." + d.value
                + " prize bonds from the profile \"" + title + "\" of Prize Bond Wallet:\n\n");
        long total = 0;
        for (int[] r : ranges) {
            long n = r[1] - r[0] + 1L;
            total += n;
            body.append(six(r[0])).append(" - ").append(six(r[1])).append("  (").append(n).append(n == 1 ? " bond)\n" : " bonds)\n");
        }
        body.append("\nTotal: ").append(total).append(" bonds worth Rs.").append(money(total * d.value)).append("\n");
        outbox.add(new Mail(to, "Rs." + d.value + " prize bonds of " + title, body.toString()));
        return ok("The prize bonds were sent to " + to + ".");
    }

    // ---- model helpers ----

    private Account newAccount(String name, String email, String password, String mobile) {
        Account a = new Account(nextAccountId++, name, email, password, mobile);
        accounts.add(a);
        addProfile(a.id, "My Bonds", "Default profile");
        return a;
    }

    private Prof addProfile(int userId, String title, String desc) {
        Prof p = new Prof(nextProfileId++, userId, title, desc);
        profiles.add(p);
        return p;
    }

    private Row addRow(int userId, int profileId, int denomId, int from, int to) {
        Row r = new Row(nextRowId++, userId, profileId, denomId, from, to);
        rows.add(r);
        return r;
    }

    private Account accountById(int id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    private Account accountByEmail(String email) {
        for (Account a : accounts) if (!email.isEmpty() && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account user(JsonObject req) {
        Account a = accountById((int) num(req, "UserId"));
        if (a == null) throw new IllegalArgumentException("Please log in first.");
        return a;
    }

    private Prof profile(Account a, int id) {
        for (Prof p : profiles) if (p.id == id && p.userId == a.id) return p;
        throw new IllegalArgumentException("This profile was not found.");
    }

    private Denom denom(JsonObject req) {
        Denom d = denoms.get((int) num(req, "PrizeBond"));
        if (d == null) throw new IllegalArgumentException("The selected prize bond was not found.");
        return d;
    }

    private static Draw draw(Denom d, int no) {
        for (Draw w : d.draws) if (w.no == no) return w;
        throw new IllegalArgumentException("Draw no. " + no + " of Rs." + d.value + " was not found.");
    }

    private JsonArray profilesJson(int userId) {
        JsonArray list = new JsonArray();
        for (Prof p : profiles) {
            if (p.userId == userId)
                list.add(obj("ProfileId", p.id, "ProfileTitle", p.title, "ProfileDescription", p.description));
        }
        return list;
    }

    private static JsonObject userJson(Account a) {
        return obj("PBUserId", a.id, "Username", a.email, "FullName", a.fullName, "Email", a.email,
                "MobileNo", a.mobile, "UserModeId", a.password.isEmpty() ? 0 : 1);
    }

    /** The request's Bonds as [from, to] pairs; To may be left out for a single bond. */
    private static List<int[]> ranges(JsonObject req) {
        List<int[]> list = new ArrayList<>();
        JsonElement bonds = req.get("Bonds");
        if (bonds == null || !bonds.isJsonArray()) return list;
        for (JsonElement e : bonds.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            String from = str(e.getAsJsonObject(), "From"), to = str(e.getAsJsonObject(), "To");
            int a = bondNo(from), b = to.trim().isEmpty() ? a : bondNo(to);
            if (b < a) throw new IllegalArgumentException("The range " + six(a) + " - " + six(b) + " ends before it starts.");
            list.add(new int[]{a, b});
        }
        return list;
    }

    private static int bondNo(String s) {
        String t = s.trim();
        if (!t.matches("\\d{1,6}") || Integer.parseInt(t) == 0)
            throw new IllegalArgumentException("\"" + s + "\" is not a valid prize bond number.");
        return Integer.parseInt(t);
    }

    // ---- small helpers ----

    private static JsonObject ok(String message) { return obj("Status", true, "StatusCode", 101, "Message", message); }

    private static JsonObject fail(String message) {
        return obj("Status", false, "StatusCode", 102, "Message", message);
    }

    /** Builds an object from key/value pairs; a leading JsonObject is extended instead. */
    private static JsonObject obj(Object... kv) {
        int i = 0;
        JsonObject o = new JsonObject();
        if (kv.length % 2 == 1) o = (JsonObject) kv[i++];
        for (; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e = v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v));
            o.add((String) kv[i], e);
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key) {
        try {
            return (long) Double.parseDouble(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key) { return str(o, key).equalsIgnoreCase("true"); }

    private static boolean validEmail(String s) { return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    /** Compares dotted versions numerically part by part ("1.10" > "1.9"); missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "", q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
            int c = Long.compare(p.isEmpty() ? 0 : Long.parseLong(p), q.isEmpty() ? 0 : Long.parseLong(q));
            if (c != 0) return c;
        }
        return 0;
    }

    private static String six(int n) { return String.format("%06d", n); }

    private static String money(long n) { return String.format(Locale.ROOT, "%,d", n); }

    private static String joinNumbers(int[] numbers, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int n : numbers) sb.append(sb.length() > 0 ? sep : "").append(six(n));
        return sb.toString();
    }

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(UTF_8)); }

    private static byte[] gzip(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

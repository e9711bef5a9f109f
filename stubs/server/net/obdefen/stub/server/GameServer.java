/*
 * Stand-in for the game's own server (a game's server is not rebuilt here). It answers the calls the
 * game makes, with the replies the game's code parses, from data kept in memory: registered users,
 * presents, payments, pending special-seller items, premium flags, the board's thread 1, and the
 * other players and kamon catalogue read from seed.txt beside this file. Plain HTTP on localhost:80
 * and HTTPS on localhost:443 serve the same paths.
 *
 * Paths (each under /myojiSengokuEnWeb/ unless shown): isPremiumJSON, userRegist, userMyPageJSON,
 * userMyPage, presentJSON, applyPresent, chargeAndroid (page), chargeJSON, applyCharge,
 * purchaseGooglePlay (POST form), specialSellerAndroid (page), applySpecialSeller, rankingListJSON,
 * villageInfoJSON, threadJSON, threadCommentJSON, threadCommentCreate, threadCommentDelete,
 * pointRecordsInsert (all ".htm"); /mapp/kamonSearchResultEngJSON.htm; /images/kamon/<id>.png.
 * Ranking kinds 11..17 ("sanctuary") rank only the seed's players marked sanctuary.
 *
 * Setup for tests (each starts the server if needed; stop() drops all data, the next start() reloads the seed):
 * addPresent(uuid, message, points), addPayment(uuid, productId), addPendingSpecialItem(uuid, productId),
 * setPremium(uuid, value).
 *
 * System properties: gameServer.seed (default stubs/server/seed.txt), gameServer.keystore (default
 * target/keystore.p12, made by scripts/prepare-android.sh), gameServer.keystorePassword (default changeit).
 * Run alone from the project root: java stubs/server/net/obdefen/stub/server/GameServer.java
 */
package net.obdefen.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {

    static final class Player {
        int userId;
        String uuid = "", myojiKanji, nickname, sex = "0";
        int population, myojiKinds, officialRank, itemCounts, points, villages, satisfaction;
        boolean sanctuary;
    }

    static final class Present {
        int presentId, points;
        String uuid, message;
        boolean applied;
    }

    static final class Payment {
        int paymentId;
        String uuid, productId, orderId;
        boolean applied;
    }

    static final class PendingItem {
        String uuid, productId;
        boolean applied;
    }

    static final class Comment {
        int threadId, commentId, createdUserId;
        String nickname, model, text;
        long createdDate;
    }

    static final class Kamon {
        String id, name, nameEng, famousEng;
        int genre;
    }

    static final int RANKING_PAGE = 100, COMMENT_PAGE = 10, KAMON_PAGE = 50;

    private static final Object LOCK = new Object();
    /** System property holding {HTTP server, HTTPS server, the GameServer class whose handler serves}. */
    private static final String RUNNING = "net.obdefen.stub.server.GameServer.running";

    private static Map<Integer, Player> players;
    private static Map<String, Player> byUuid;
    private static Map<String, String> premium;
    private static List<Present> presents;
    private static List<Payment> payments;
    private static List<PendingItem> pending;
    private static Map<Integer, String[]> threads;
    private static List<Comment> comments;
    private static List<Kamon> kamons;
    private static int nextUserId, nextPresentId, nextPaymentId, nextCommentId;

    private GameServer() {
    }

    public static void main(String[] args) {
        start();
        System.out.println("Game server stand-in: http://localhost/ and https://localhost/ (Ctrl-C to stop)");
    }

    /**
     * Starts both listeners and loads the seed; does nothing when already running. Robolectric loads
     * this class anew in each sandbox, so the listeners are kept in a system property, and a start()
     * from another class loader points them at that loader's data.
     */
    public static synchronized void start() {
        Object[] running = (Object[]) System.getProperties().get(RUNNING);
        if (running != null && running[2] == GameServer.class) {
            return;
        }
        try {
            if (running == null) {
                SSLContext ssl = sslContext();
                InetAddress loopback = InetAddress.getLoopbackAddress();
                HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
                running = new Object[] {HttpServer.create(new InetSocketAddress(loopback, 80), 0), secure, null};
                for (int i = 0; i < 2; i++) {
                    ((HttpServer) running[i]).setExecutor(Executors.newCachedThreadPool(runnable -> {
                        Thread thread = new Thread(runnable, "game-server");
                        thread.setDaemon(true);
                        return thread;
                    }));
                    ((HttpServer) running[i]).start();
                }
            }
            synchronized (LOCK) {
                if (players == null) {
                    load(Paths.get(System.getProperty("gameServer.seed", "stubs/server/seed.txt")));
                }
            }
            for (int i = 0; i < 2; i++) {
                if (running[2] != null) {
                    ((HttpServer) running[i]).removeContext("/");
                }
                ((HttpServer) running[i]).createContext("/", GameServer::handle);
            }
            running[2] = GameServer.class;
            System.getProperties().put(RUNNING, running);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops both listeners and drops what they held. */
    public static synchronized void stop() {
        Object[] running = (Object[]) System.getProperties().remove(RUNNING);
        if (running != null) {
            ((HttpServer) running[0]).stop(0);
            ((HttpServer) running[1]).stop(0);
        }
        synchronized (LOCK) {
            players = null;
        }
    }

    /** A present waiting for uuid; returns its presentId. */
    public static int addPresent(String uuid, String message, int points) {
        start();
        synchronized (LOCK) {
            Present present = new Present();
            present.presentId = nextPresentId++;
            present.uuid = uuid;
            present.message = message;
            present.points = points;
            presents.add(present);
            return present.presentId;
        }
    }

    /** A payment made elsewhere and not yet applied in the app (chargeJSON lists it); returns its paymentId. */
    public static int addPayment(String uuid, String productId) {
        start();
        synchronized (LOCK) {
            Payment payment = new Payment();
            payment.paymentId = nextPaymentId++;
            payment.uuid = uuid;
            payment.productId = productId;
            payments.add(payment);
            return payment.paymentId;
        }
    }

    /** A special-seller ticket (27220..27226) waiting to be claimed on the seller's page. */
    public static void addPendingSpecialItem(String uuid, String productId) {
        start();
        synchronized (LOCK) {
            PendingItem item = new PendingItem();
            item.uuid = uuid;
            item.productId = productId;
            pending.add(item);
        }
    }

    /** The value isPremiumJSON answers for uuid ("0" unless set). */
    public static void setPremium(String uuid, String value) {
        start();
        synchronized (LOCK) {
            premium.put(uuid, value);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("gameServer.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gameServer.keystore", "target/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    /** Seed lines are tab-separated; the first field names the record (see seed.txt). */
    private static void load(java.nio.file.Path seed) throws IOException {
        players = new LinkedHashMap<>();
        byUuid = new HashMap<>();
        premium = new HashMap<>();
        presents = new ArrayList<>();
        payments = new ArrayList<>();
        pending = new ArrayList<>();
        threads = new HashMap<>();
        comments = new ArrayList<>();
        kamons = new ArrayList<>();
        nextPresentId = 1;
        nextPaymentId = 1;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            switch (f[0]) {
                case "player": {
                    Player p = new Player();
                    p.userId = Integer.parseInt(f[1]);
                    p.myojiKanji = f[2];
                    p.nickname = f[3];
                    p.population = Integer.parseInt(f[4]);
                    p.myojiKinds = Integer.parseInt(f[5]);
                    p.officialRank = Integer.parseInt(f[6]);
                    p.itemCounts = Integer.parseInt(f[7]);
                    p.points = Integer.parseInt(f[8]);
                    p.villages = Integer.parseInt(f[9]);
                    p.satisfaction = Integer.parseInt(f[10]);
                    p.sanctuary = f[11].equals("1");
                    players.put(p.userId, p);
                    break;
                }
                case "thread":
                    threads.put(Integer.parseInt(f[1]), new String[] {f[2], f[3]});
                    break;
                case "comment": {
                    Comment c = new Comment();
                    c.threadId = Integer.parseInt(f[1]);
                    c.commentId = Integer.parseInt(f[2]);
                    c.createdUserId = Integer.parseInt(f[3]);
                    c.nickname = f[4];
                    c.model = f[5];
                    c.createdDate = Long.parseLong(f[6]);
                    c.text = f[7];
                    comments.add(c);
                    break;
                }
                case "kamon": {
                    Kamon k = new Kamon();
                    k.id = f[1];
                    k.genre = Integer.parseInt(f[2]);
                    k.name = f[3];
                    k.nameEng = f[4];
                    k.famousEng = f[5];
                    kamons.add(k);
                    break;
                }
                default:
                    throw new IOException("unknown seed line: " + line);
            }
        }
        nextUserId = players.keySet().stream().max(Integer::compare).orElse(1) + 1;
        nextCommentId = comments.stream().mapToInt(c -> c.commentId).max().orElse(0) + 1;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Object[] reply;
            synchronized (LOCK) {
                reply = answer(exchange.getRequestURI().getPath(), params);
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (String) reply[0]);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static Object[] text(String body) {
        return new Object[] {"text/plain; charset=UTF-8", body};
    }

    private static Object[] json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return new Object[] {"application/json; charset=UTF-8", out};
    }

    private static Object[] html(String title, String body) {
        return new Object[] {"text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h2>"
                + title + "</h2>" + body + "</body></html>"};
    }

    /** Answers one request: {content type, body}, or null for an unknown path (404). */
    private static Object[] answer(String path, Map<String, String> p) {
        String uuid = p.getOrDefault("uuid", "");
        Player user = byUuid.get(uuid);
        if (path.startsWith("/images/kamon/") && path.endsWith(".png")) {
            String id = path.substring("/images/kamon/".length(), path.length() - ".png".length());
            for (Kamon k : kamons) {
                if (k.id.equals(id)) {
                    return new Object[] {"image/png", png(0x600000 + k.genre * 0x001c00 + (k.id.hashCode() & 0x3f) * 2)};
                }
            }
            return null;
        }
        if (path.equals("/mapp/kamonSearchResultEngJSON.htm")) {
            return kamonSearch(p);
        }
        if (!path.startsWith("/myojiSengokuEnWeb/")) {
            return null;
        }
        switch (path.substring("/myojiSengokuEnWeb/".length())) {
            case "isPremiumJSON.htm":
                return json(obj("isPremium", premium.getOrDefault(uuid, "0")));
            case "userRegist.htm": {
                String myoji = p.getOrDefault("myoji", "");
                if (uuid.isEmpty() || user != null || myoji.isEmpty()) {
                    return text("fail");
                }
                Player u = new Player();
                u.userId = nextUserId++;
                u.uuid = uuid;
                u.myojiKanji = myoji;
                u.nickname = p.getOrDefault("nickname", "");
                u.sex = p.getOrDefault("sex", "0");
                players.put(u.userId, u);
                byUuid.put(uuid, u);
                return text("success");
            }
            case "userMyPageJSON.htm":
                return user == null ? text("fail") : json(obj("UUID", user.uuid, "NICKNAME", user.nickname,
                        "MYOJIKANJI", user.myojiKanji, "SEX", user.sex, "USERID", user.userId));
            case "userMyPage.htm":
                if (user == null) {
                    return text("fail");
                }
                user.nickname = p.getOrDefault("nickname", user.nickname);
                user.sex = p.getOrDefault("sex", user.sex);
                return text("success");
            case "presentJSON.htm": {
                List<Object> list = new ArrayList<>();
                for (Present present : presents) {
                    if (present.uuid.equals(uuid) && !present.applied) {
                        list.add(obj("presentId", present.presentId, "message", present.message, "points", present.points));
                    }
                }
                return json(list);
            }
            case "applyPresent.htm":
                for (Present present : presents) {
                    if (present.uuid.equals(uuid) && !present.applied && p.getOrDefault("presentId", "").equals(Integer.toString(present.presentId))) {
                        present.applied = true;
                        return text("success");
                    }
                }
                return text("fail");
            case "chargeAndroid.htm":
                return chargePage();
            case "chargeJSON.htm": {
                List<Object> list = new ArrayList<>();
                for (Payment payment : payments) {
                    if (payment.uuid.equals(uuid) && !payment.applied) {
                        list.add(obj("itemNumber", payment.productId, "paymentId", payment.paymentId));
                    }
                }
                return json(list);
            }
            case "applyCharge.htm":
                for (Payment payment : payments) {
                    if (payment.uuid.equals(uuid) && !payment.applied && p.getOrDefault("paymentId", "").equals(Integer.toString(payment.paymentId))) {
                        payment.applied = true;
                        return text("success");
                    }
                }
                return text("fail");
            case "purchaseGooglePlay.htm": {
                if (uuid.isEmpty() || p.getOrDefault("productId", "").isEmpty()) {
                    return text("{\"result\":\"fail\"}");
                }
                Payment payment = new Payment();
                payment.paymentId = nextPaymentId++;
                payment.uuid = uuid;
                payment.productId = p.get("productId");
                payment.orderId = p.get("orderId");
                payment.applied = "1".equals(p.get("applied"));
                payments.add(payment);
                return text("{\"result\":\"success\"}");
            }
            case "specialSellerAndroid.htm":
                return specialSellerPage(uuid);
            case "applySpecialSeller.htm":
                for (PendingItem item : pending) {
                    if (item.uuid.equals(uuid) && !item.applied && item.productId.equals(p.get("itemId"))) {
                        item.applied = true;
                        return text("success");
                    }
                }
                return text("fail");
            case "rankingListJSON.htm":
                return ranking(p);
            case "villageInfoJSON.htm": {
                Player player = players.get(parseInt(p.get("userId"), -1));
                return player == null ? text("fail") : json(row(player));
            }
            case "pointRecordsInsert.htm":
                if (user != null) {
                    long balance = parseLong(p.get("balance"), user.points);
                    user.points = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, balance));
                }
                return text("success");
            case "threadJSON.htm": {
                String[] thread = threads.get(parseInt(p.get("threadId"), -1));
                return thread == null ? text("fail") : json(obj("threadTitle", thread[0], "threadComments", thread[1],
                        "userId", user == null ? "" : user.userId));
            }
            case "threadCommentJSON.htm":
                return threadComments(p);
            case "threadCommentCreate.htm": {
                int threadId = parseInt(p.get("threadId"), -1);
                String text = p.getOrDefault("threadComments", "").trim();
                if (user == null || text.isEmpty() || !threads.containsKey(threadId)) {
                    return text("fail");
                }
                Comment c = new Comment();
                c.threadId = threadId;
                c.commentId = nextCommentId++;
                c.createdUserId = user.userId;
                c.nickname = p.getOrDefault("nickname", user.nickname);
                c.model = p.getOrDefault("model", "");
                c.createdDate = System.currentTimeMillis();
                c.text = text;
                comments.add(c);
                return text("success");
            }
            case "threadCommentDelete.htm": {
                int threadId = parseInt(p.get("threadId"), -1);
                int commentId = parseInt(p.get("threadCommentId"), -1);
                boolean deleted = user != null && comments.removeIf(c -> c.threadId == threadId
                        && c.commentId == commentId && c.createdUserId == user.userId);
                return text(deleted ? "success" : "fail");
            }
            default:
                return null;
        }
    }

    /** The ten keys of a ranking row; villageInfoJSON answers the same object. */
    private static Map<String, Object> row(Player u) {
        return obj("userId", u.userId, "myojiKanji", u.myojiKanji, "nickname", u.nickname, "population", u.population,
                "myojiKinds", u.myojiKinds, "officialRank", u.officialRank, "itemCounts", u.itemCounts,
                "points", u.points, "villages", u.villages, "satisfaction", u.satisfaction);
    }

    private static int stat(Player u, int kind) {
        switch (kind % 10) {
            case 1: return u.population;
            case 2: return u.myojiKinds;
            case 3: return u.officialRank;
            case 4: return u.itemCounts;
            case 5: return u.points;
            case 6: return u.villages;
            default: return u.satisfaction;
        }
    }

    /** kind 1..7 ranks every player by that figure, 11..17 the same among sanctuary players only. */
    private static Object[] ranking(Map<String, String> p) {
        int kind = parseInt(p.get("kind"), 0);
        int page = parseInt(p.get("page"), 1);
        if (kind % 10 < 1 || kind % 10 > 7 || kind / 10 > 1 || page < 1) {
            return text("fail");
        }
        List<Player> ranked = new ArrayList<>();
        for (Player u : players.values()) {
            if (kind < 10 || u.sanctuary) {
                ranked.add(u);
            }
        }
        ranked.sort(Comparator.comparingInt((Player u) -> -stat(u, kind)).thenComparingInt(u -> u.userId));
        List<Object> list = new ArrayList<>();
        for (Player u : slice(ranked, page, RANKING_PAGE)) {
            list.add(row(u));
        }
        return json(list);
    }

    /** Newest first, 10 a page; searchWord keeps comments whose text or nickname holds it. */
    private static Object[] threadComments(Map<String, String> p) {
        int threadId = parseInt(p.get("threadId"), -1);
        if (!threads.containsKey(threadId)) {
            return text("fail");
        }
        String word = p.getOrDefault("searchWord", "").trim().toLowerCase(Locale.ROOT);
        List<Comment> found = new ArrayList<>();
        for (Comment c : comments) {
            if (c.threadId == threadId && (c.text.toLowerCase(Locale.ROOT).contains(word)
                    || c.nickname.toLowerCase(Locale.ROOT).contains(word))) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparingLong((Comment c) -> -c.createdDate).thenComparingInt(c -> -c.commentId));
        List<Object> list = new ArrayList<>();
        for (Comment c : slice(found, parseInt(p.get("page"), 1), COMMENT_PAGE)) {
            list.add(obj("createdDate", c.createdDate, "nickname", c.nickname, "createdUserId", c.createdUserId,
                    "threadComments", c.text, "commentId", c.commentId, "model", c.model));
        }
        return json(list);
    }

    /** genre 0 (or none) = all; keyword matched in any name; 50 a page; no match answers "fail". */
    private static Object[] kamonSearch(Map<String, String> p) {
        int genre = parseInt(p.get("genre"), 0);
        String keyword = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<Kamon> found = new ArrayList<>();
        for (Kamon k : kamons) {
            if ((genre == 0 || k.genre == genre) && (k.name + "\n" + k.nameEng + "\n" + k.famousEng).toLowerCase(Locale.ROOT).contains(keyword)) {
                found.add(k);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Kamon k : slice(found, parseInt(p.get("page"), 1), KAMON_PAGE)) {
            list.add(obj("KAMONID", k.id, "KAMONNAME", k.name, "KAMONNAMEENG", k.nameEng, "FAMOUSENG", k.famousEng));
        }
        return list.isEmpty() ? text("fail") : json(obj("list", list));
    }

    /** Links the charge screen reacts to: the rice packs by product id and the charm and seller screens. */
    private static Object[] chargePage() {
        int[][] packs = {{27218, 400}, {27219, 830}, {27210, 2100}, {27211, 3600}, {27212, 6000}, {27213, 8000},
                {27214, 18000}, {27215, 30000}, {27216, 55000}, {27217, 120000}};
        StringBuilder body = new StringBuilder("<ul>");
        for (int[] pack : packs) {
            body.append("<li><a href=\"").append(pack[0]).append(".htm\">").append(pack[1]).append(" Rice</a></li>");
        }
        body.append("</ul><h3>Charms</h3><ul><li><a href=\"sengokuOmamori.htm\">Samurai Charm</a></li>")
                .append("<li><a href=\"myojiOmamori.htm\">Name Charm</a></li><li><a href=\"kamonOmamori.htm\">Kamon Charm</a></li></ul>")
                .append("<p><a href=\"specialSeller.htm\">Chaya Shirojiro</a></p>");
        return html("Charge Rice", body.toString());
    }

    /**
     * The seller's tickets, a few item details (first item of each summons pool), and a claim link
     * "get<productId>.htm" per pending item of uuid. The game takes any URL holding "get" as a
     * claim, so no other link holds it.
     */
    private static Object[] specialSellerPage(String uuid) {
        String[][] tickets = {{"27220", "Mononoke Summons (Superior)"}, {"27221", "Rare Mononoke Summons (Superior)"},
                {"27222", "Mononoke Summons (Intermediate)"}, {"27223", "Rare Mononoke Summons (Intermediate)"},
                {"27224", "Mononoke Summons (Basic)"}, {"27225", "Court Entry Letter (Council)"},
                {"27226", "Court Entry Letter (Chancellor)"}};
        StringBuilder body = new StringBuilder("<p><a href=\"description.htm\">About the seller</a></p>");
        StringBuilder claims = new StringBuilder();
        for (PendingItem item : pending) {
            if (item.uuid.equals(uuid) && !item.applied) {
                claims.append("<li><a href=\"get").append(item.productId).append(".htm\">Receive ").append(item.productId).append("</a></li>");
            }
        }
        if (claims.length() > 0) {
            body.append("<h3>Waiting for you</h3><ul>").append(claims).append("</ul>");
        }
        body.append("<h3>Tickets</h3><ul>");
        for (String[] ticket : tickets) {
            body.append("<li><a href=\"").append(ticket[0]).append(".htm\">").append(ticket[1]).append("</a></li>");
        }
        body.append("</ul><h3>Some of the prizes</h3><ul>");
        for (String itemId : new String[] {"491", "506", "522", "538", "555"}) {
            body.append("<li><a href=\"").append(itemId).append(".png\">Item ").append(itemId).append("</a></li>");
        }
        return html("Chaya Shirojiro", body.append("</ul>").toString());
    }

    private static <T> List<T> slice(List<T> list, int page, int size) {
        int from = Math.max(0, page - 1) * size;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static int parseInt(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static long parseLong(String value, long otherwise) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                writeJson(entry.getKey().toString(), out);
                out.append(':');
                writeJson(entry.getValue(), out);
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String comma = "";
            for (Object item : (List<?>) value) {
                out.append(comma);
                writeJson(item, out);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof Number) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
    }

    /** A 32x32 PNG of one colour (0xRRGGBB), the kamon placeholder. */
    private static byte[] png(int rgb) {
        int size = 32;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflate.write(0);
                for (int x = 0; x < size; x++) {
                    deflate.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(png, data.length);
        png.writeBytes(name);
        png.writeBytes(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.writeBytes(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}

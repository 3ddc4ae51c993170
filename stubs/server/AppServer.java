package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server, which can't be had here. It keeps users' balances, books, chapters,
 * listening cards and purchases in memory and answers HttpService's form POSTs from that state:
 * status 200 on success, 111 when the balance is short, another status with a message otherwise.
 * Tests start it in-process; by itself, with a small demo state, it listens on 127.0.0.1:8080:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.AppServer
 */
public class AppServer {

    private static final Gson GSON = new Gson();

    /** A book, chapter or card: what it costs and, for a chapter, its place and audio url. */
    public static class Item {
        String id;
        String bookId;
        String price;
        int position;
        String url;
        String nickname;
    }

    public final Map<String, BigDecimal> balances = new HashMap<>();
    public final Set<String> purchases = new HashSet<>();
    private final Map<String, Item> books = new HashMap<>();
    private final Map<String, Item> chapters = new HashMap<>();
    private final Map<String, Item> cards = new HashMap<>();

    private Item put(Map<String, Item> items, String bookId, String id, String price) {
        Item item = new Item();
        item.bookId = bookId;
        item.id = id;
        item.price = price;
        items.put(id, item);
        return item;
    }

    public void book(String id, String price) {
        put(books, id, id, price);
    }

    public void chapter(String bookId, String id, int position, String price, String url) {
        Item chapter = put(chapters, bookId, id, price);
        chapter.position = position;
        chapter.url = url;
    }

    public void card(String bookId, String id, String price, String nickname) {
        put(cards, bookId, id, price).nickname = nickname;
    }

    public synchronized Map<String, Object> answer(String call, Map<String, String> form) {
        String uid = form.get("uid");
        switch (call) {
            case "buyChapter": {
                Item chapter = chapters.get(form.get("chapterId"));
                return chapter == null ? reply(404, "章节不存在", null) : pay(uid, chapter.price, chapter, chapter.id);
            }
            case "buyBook": {
                Item book = books.get(form.get("bookId"));
                return book == null ? reply(404, "书不存在", null) : pay(uid, book.price, null, book.id);
            }
            case "batchBuyChapter": {
                BigDecimal total = BigDecimal.ZERO;
                List<String> ids = new ArrayList<>();
                for (Item sent : GSON.fromJson(form.get("chapterList"), Item[].class)) {
                    Item chapter = chapters.get(sent.id);
                    if (chapter == null) {
                        return reply(404, "章节不存在", null);
                    }
                    total = total.add(new BigDecimal(chapter.price));
                    ids.add(chapter.id);
                }
                return pay(uid, total.toPlainString(), null, ids.toArray(new String[0]));
            }
            case "buyCard": {
                Item card = cards.get(form.get("cardId"));
                return card == null ? reply(404, "听书卡不存在", null) : pay(uid, card.price, null, card.id);
            }
            case "bookCard": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Item card : cards.values()) {
                    if (card.bookId.equals(form.get("bookId"))) {
                        list.add(Map.of("id", card.id, "cardPrice", card.price, "nickname", card.nickname));
                    }
                }
                return list.isEmpty() ? reply(404, "暂无听书卡", null) : reply(200, "", list);
            }
            default:
                return reply(404, "无此接口", null);
        }
    }

    private Map<String, Object> pay(String uid, String price, Object data, String... bought) {
        BigDecimal balance = balances.get(uid);
        if (balance == null) {
            return reply(401, "请先登录", null);
        }
        if (balance.compareTo(new BigDecimal(price)) < 0) {
            return reply(111, "余额不足", null);
        }
        balances.put(uid, balance.subtract(new BigDecimal(price)));
        for (String id : bought) {
            purchases.add(uid + "/" + id);
        }
        return reply(200, "购买成功", data);
    }

    private static Map<String, Object> reply(int status, String message, Object data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", status);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            byte[] body = GSON.toJson(answer(exchange.getRequestURI().getPath().substring(1), form)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        AppServer app = new AppServer();
        app.balances.put("1", new BigDecimal("100"));
        app.book("1", "30");
        for (int i = 0; i < 20; i++) {
            app.chapter("1", "c" + i, i, "2", "/audio/c" + i + ".mp3");
        }
        app.card("1", "k1", "30", "主播");
        app.start(8080);
    }
}

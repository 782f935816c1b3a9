// Stand-in for the app's servers, for tests and the start command: the Planet HTTP API
// (planet-api.example) and the image/page hosts (api.example, images.example, timeline.example,
// contents.example), reached as an HTTP proxy on 127.0.0.1:18080, plus the Twitter REST calls the app
// makes (/1.1/..., sent straight to localhost:18080). ChatSocket is the chat server on port 5000.
// Every answer comes from the in-memory state below, which reset() loads from stubs/server/seed.json.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {
    public static final int HTTP_PORT = 18080;
    public static final int CHAT_PORT = 5000;
    public static final String SEED = "stubs/server/seed.json";
    private static StubServer instance;

    // ---- state (plain public data; lock the StubServer instance when touching it while the app runs)
    public static class User {
        public long id, twId;
        public String uid, token, nickname = "", message = "", image = "", qrCode;
        public boolean staff, invitation;
        public int invitationMax;
    }
    /** One row per direction. dstate: 1 shown, -1 hidden, 0 waiting for the owner's approval. */
    public static class Friend {
        public long owner, friend, roomId;
        public int dstate;
        public Friend() { }
        Friend(long owner, long friend, long roomId, int dstate) { this.owner = owner; this.friend = friend; this.roomId = roomId; this.dstate = dstate; }
    }
    public static class Group {
        public long id, roomId;
        public String name = "", image = "", message = "";
        public List<Long> members = new ArrayList<>();
    }
    /** type: 1 text, 10 stamp, 20 uploaded image (aid). */
    public static class Message {
        public long room, from, to;
        public int type, balloon;
        public String body = "", date, stamp, aid;
    }
    public static class ReadDate { public long room, user; public String date; }
    public static class Invitation {
        public String code, date;
        public long twId, fromUser, usedBy;
        public boolean byAdmin;
    }
    public static class TwitterAccount {
        public long id;
        public String screenName, name, image = "img/tw/default.png";
        public List<Long> followers = new ArrayList<>();
        int generatedFollowers;
    }
    public static class DirectMessage { public long from, to; public String text, date; }
    public static class Upload { public String aid, type, date; public long room, user; public byte[] data; }
    public static class Post { public String date, text, image; }

    public final List<User> users = new ArrayList<>();
    public final List<Friend> friends = new ArrayList<>();
    public final List<Group> groups = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<ReadDate> readDates = new ArrayList<>();
    public final List<Invitation> invitations = new ArrayList<>();
    public final List<TwitterAccount> twitterAccounts = new ArrayList<>();
    public final List<DirectMessage> directMessages = new ArrayList<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Served by path (no leading slash) on every host: seeded PNGs and uploaded profile images. */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    public final List<Post> timeline = new ArrayList<>();
    /** contents.example pages by path. */
    public final Map<String, String> pages = new LinkedHashMap<>();
    /** Twitter calls per "<caller id> <path>", for the rate limit. */
    public final Map<String, Integer> twitterCalls = new HashMap<>();
    public int logPageSize, followersPageMax, twitterRateLimit, uploadLimit;
    public String maintenance;
    /** The app's image loader sends no Authorization header; profile/qr then uses the last user seen. */
    public long lastAuthedUserId;
    long nextId;
    private ChatSocket chat;

    private static class Seed {
        List<User> users; List<Friend> friends; List<Group> groups; List<Message> messages;
        List<ReadDate> readDates; List<Invitation> invitations; List<TwitterAccount> twitterAccounts;
        Map<String, String> images; List<Post> timeline; Map<String, String> pages;
    }

    /** Starts the HTTP listener and the chat socket once per JVM (class loader) and returns the server. */
    public static synchronized StubServer start() {
        if (instance == null) {
            System.setProperty("java.awt.headless", "true");
            StubServer s = new StubServer();
            s.reset();
            try {
                s.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Drops all state (and open chat sockets) and loads seed.json again. */
    public synchronized void reset() {
        if (chat != null) chat.closeAll();
        users.clear(); friends.clear(); groups.clear(); messages.clear(); readDates.clear();
        invitations.clear(); twitterAccounts.clear(); directMessages.clear(); uploads.clear();
        images.clear(); timeline.clear(); pages.clear(); twitterCalls.clear();
        logPageSize = 20; followersPageMax = 200; twitterRateLimit = 15; uploadLimit = 0;
        maintenance = null; lastAuthedUserId = 0;
        Seed seed;
        try (Reader r = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(r, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        users.addAll(seed.users); friends.addAll(seed.friends); groups.addAll(seed.groups);
        messages.addAll(seed.messages); readDates.addAll(seed.readDates); invitations.addAll(seed.invitations);
        timeline.addAll(seed.timeline); pages.putAll(seed.pages);
        for (TwitterAccount a : seed.twitterAccounts) {
            twitterAccounts.add(a);
            for (int i = 1; i <= a.generatedFollowers; i++) {
                TwitterAccount f = new TwitterAccount();
                f.id = a.id * 1000 + i;
                f.screenName = a.screenName + "_fan" + i;
                f.name = a.name + " fan " + i;
                twitterAccounts.add(f);
                a.followers.add(f.id);
            }
        }
        for (Map.Entry<String, String> e : seed.images.entrySet()) images.put(e.getKey(), png(Color.decode(e.getValue())));
        nextId = 10000;
    }

    /** messageOrNull != null: every planet-api.example request answers 503 with X-UnderMaintenance. */
    public synchronized void setMaintenance(String messageOrNull) {
        maintenance = messageOrNull;
    }

    private void listen() throws Exception {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", HTTP_PORT));
        final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = ss.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-http-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        chat = new ChatSocket(this, new InetSocketAddress("127.0.0.1", CHAT_PORT));
        chat.startAndWait();
    }

    // ---- HTTP/1.1 (own loop: GET queries are percent-decoded; a raw space or quote in them is tolerated)
    static class Req {
        String method, host, path, query = "";
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        byte[] body = new byte[0];
        String p(String k) { String v = params.get(k); return v == null ? "" : v; }
        long l(String k, long def) { try { return Long.parseLong(p(k).trim()); } catch (NumberFormatException e) { return def; } }
    }
    static class Resp {
        int status; String type; byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Req r = read(in);
            if (r == null) return;
            Resp resp;
            try {
                synchronized (this) { resp = route(r); }
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder h = new StringBuilder("HTTP/1.1 " + resp.status + " " + reason(resp.status) + "\r\n");
            h.append("Content-Type: ").append(resp.type).append("\r\nContent-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n");
            for (Map.Entry<String, String> e : resp.headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (!"HEAD".equals(r.method)) out.write(resp.body);
            out.flush();
        } catch (IOException e) {
            // client went away
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 429: return "Too Many Requests";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Req read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        Req r = new Req();
        int a = first.indexOf(' '), b = first.lastIndexOf(' ');
        r.method = first.substring(0, a);
        String target = b > a ? first.substring(a + 1, b) : first.substring(a + 1);
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
        }
        String host = r.headers.getOrDefault("Host", "");
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            host = slash < 0 ? target.substring(7) : target.substring(7, slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        r.host = host.replaceAll(":\\d+$", "").toLowerCase();
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) r.query = target.substring(q + 1);
        form(r.query, r.params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(r.headers.get("Transfer-Encoding"))) {
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) copy(in, body, n);
            while (true) { String t = line(in); if (t == null || t.isEmpty()) break; }
        } else if (r.headers.containsKey("Content-Length")) {
            copy(in, body, Integer.parseInt(r.headers.get("Content-Length")));
        }
        r.body = body.toByteArray();
        String type = r.headers.getOrDefault("Content-Type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) form(new String(r.body, StandardCharsets.UTF_8), r.params);
        else if (type.startsWith("multipart/form-data")) multipart(r, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        return r;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int k = in.read(buf, 0, Math.min(n, buf.length));
            if (k < 0) throw new IOException("short body");
            out.write(buf, 0, k);
            n -= k;
        }
    }

    private static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            into.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
        }
    }

    /** Lenient percent-decoding: a '%' that starts no valid escape stays as it is. */
    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '+') b.write(' ');
            else if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                b.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            } else b.write(in[i]);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte c) { return Character.digit((char) c, 16); }

    /** Standard multipart/form-data: parts with a filename go to files, the rest to params. */
    private static void multipart(Req r, String boundary) {
        byte[] body = r.body, delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8), headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename=")) r.files.put(name.group(1), content);
                else r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routing
    private Resp route(Req r) {
        boolean direct = r.host.equals("localhost") || r.host.equals("127.0.0.1");
        if (direct && r.path.startsWith("/1.1/")) return twitter(r);
        if (r.host.equals("planet-api.example")) {
            if (maintenance != null) return json(503, envelope(503, maintenance, null)).header("X-UnderMaintenance", "1");
            Resp api = api(r);
            if (api != null) return api;
        }
        if (r.host.equals("timeline.example") && r.path.equals("/")) return html(timelineHtml());
        if (r.host.equals("contents.example") && pages.containsKey(r.path)) return html(pages.get(r.path));
        byte[] img = images.get(r.path.startsWith("/") ? r.path.substring(1) : r.path);
        if (img != null) return new Resp(200, imageType(img), img);
        return new Resp(404, "text/plain", ("no " + r.host + r.path).getBytes(StandardCharsets.UTF_8));
    }

    private Resp api(Req r) {
        switch (r.path) {
            case "/login/tw": return loginTwitter(r);
            case "/assets/image": {
                Upload u = uploads.get(r.p("aid"));
                return u == null ? null : new Resp(200, u.type, u.data);
            }
            case "/profile/qr": {
                User me = authed(r);
                if (me == null) me = user(lastAuthedUserId);
                if (me == null) return unauthorized();
                if ("yes".equals(r.p("refresh"))) me.qrCode = code(10);
                return new Resp(200, "image/png", qr("planet-chat-app://friend?uid=" + me.uid + "&code=" + me.qrCode));
            }
            case "/token/check": case "/chat/list": case "/chat/room": case "/chat/group-members": case "/chat/log":
            case "/assets/upload": case "/profile": case "/profile/image-update": case "/friend/add-qr": case "/friend/add":
            case "/friend/display-status": case "/friend/invite-status": case "/friend/invite-twitter-user":
                User me = authed(r);
                return me == null ? unauthorized() : authedApi(r, me);
            default: return null;
        }
    }

    private Resp authedApi(Req r, User me) {
        switch (r.path) {
            case "/token/check": return ok(map("token", me.token, "uid", me.id));
            case "/chat/list": {
                boolean all = "1".equals(r.p("includingNonDisplayedData"));
                List<Object> fs = new ArrayList<>(), gs = new ArrayList<>();
                int waiting = 0;
                for (Friend f : friends) {
                    if (f.owner != me.id) continue;
                    if (f.dstate == 0) waiting++;
                    if (all || f.dstate != -1) fs.add(friendItem(me, user(f.friend)));
                }
                for (Group g : groups) if (g.members.contains(me.id)) gs.add(groupItem(g));
                return ok(map("me", map("name", me.nickname, "image", me.image, "invitation", me.invitation),
                        "friends", fs, "groups", gs, "numOfWaittingApproval", waiting, "numOfInvitationMax", me.invitationMax));
            }
            case "/chat/room": {
                long room = r.l("id", -1);
                return roomMembers(room).contains(me.id) ? ok(map("url", "localhost", "roomId", room)) : fail(404, "no such room");
            }
            case "/chat/group-members": {
                Group g = groupByRoom(r.l("room", -1));
                if (g == null || !g.members.contains(me.id)) return fail(404, "no such group");
                List<Object> ms = new ArrayList<>();
                for (long id : g.members) ms.add(friendItem(me, user(id)));
                return ok(map("members", ms));
            }
            case "/chat/log": {
                long room = r.l("room", -1);
                if (!roomMembers(room).contains(me.id)) return fail(404, "no such room");
                String from = r.p("from"), to = r.p("to");
                long max = r.l("maxNum", 0) > 0 ? r.l("maxNum", 0) : logPageSize;
                List<Message> sel = new ArrayList<>();
                for (Message m : messages)
                    if (m.room == room && (from.isEmpty() || m.date.compareTo(from) < 0) && (to.isEmpty() || m.date.compareTo(to) > 0)) sel.add(m);
                sel.sort((x, y) -> x.date.compareTo(y.date));
                List<Object> page = new ArrayList<>();
                for (Message m : sel.subList((int) Math.max(0, sel.size() - max), sel.size())) page.add(messageJson(m));
                return ok(page);
            }
            case "/assets/upload": {
                long room = r.l("room", -1);
                if (!roomMembers(room).contains(me.id) || groupByRoom(room) != null) return fail(403, "not allowed in this room");
                byte[] file = r.files.get("file");
                if (file == null) return fail(400, "no file");
                int mine = 0;
                for (Upload u : uploads.values()) if (u.room == room && u.user == me.id) mine++;
                if (uploadLimit > 0 && mine >= uploadLimit) return fail(429, "restricted.");
                Upload u = new Upload();
                u.aid = "a" + (nextId++); u.room = room; u.user = me.id; u.data = file; u.type = imageType(file); u.date = now();
                uploads.put(u.aid, u);
                return ok(map("aid", u.aid));
            }
            case "/profile":
                if ("PUT".equals(r.method)) {
                    String name = r.p("nickname"), msg = r.p("message");
                    if (name.isEmpty() || name.length() > 30) return fail(400, "nickname must be 1 to 30 characters");
                    if (msg.length() > 500) return fail(400, "message must be 500 characters at most");
                    me.nickname = name;
                    me.message = msg;
                }
                return ok(map("name", me.nickname, "profileImage", me.image, "message", me.message, "uid", me.uid));
            case "/profile/image-update": {
                byte[] file = r.files.get("file");
                if (file == null) return fail(400, "no file");
                me.image = "img/user/" + me.id + "-" + (nextId++) + (imageType(file).equals("image/png") ? ".png" : ".jpg");
                images.put(me.image, file);
                return ok(map("profileImage", me.image));
            }
            case "/friend/add-qr": {
                User u = byUid(r.p("uid"));
                if (u == null || u == me || !r.p("code").equals(u.qrCode)) return fail(404, "unknown code");
                boolean isFriend = relation(me.id, u.id) != null;
                if ("POST".equals(r.method) && !isFriend) befriend(me, u);
                return ok(map("friend", friendItem(me, u), "isFriend", isFriend));
            }
            case "/friend/add": {
                User u = user(r.l("userId", 0));
                if (u == null) u = byUid(r.p("uid"));
                if (u == null || u == me) return fail(404, "no such user");
                if (relation(me.id, u.id) != null) return json(200, envelope(409, "already friends", map("isFriend", true)));
                befriend(me, u);
                return ok(map("isFriend", false, "friend", friendItem(me, u)));
            }
            case "/friend/display-status": {
                Friend f = relation(me.id, r.l("friendId", 0));
                if (f == null) return fail(404, "no such friend");
                f.dstate = "1".equals(r.p("dstate")) ? 1 : -1;
                return ok(friendItem(me, user(f.friend)));
            }
            case "/friend/invite-status": {
                List<String> ids = ids(r.p("ids"));
                List<Object> us = new ArrayList<>(), inv = new ArrayList<>();
                for (String id : ids) {
                    User u = byTwId(id);
                    if (u != null && u != me) us.add(friendItem(me, u));
                    for (Invitation i : invitations)
                        if (String.valueOf(i.twId).equals(id) && i.usedBy == 0 && (i.fromUser == me.id || i.byAdmin))
                            inv.add(map("twId", id, "byAdmin", i.byAdmin ? 1 : 0));
                }
                return ok(map("users", us, "invited", inv));
            }
            case "/friend/invite-twitter-user": {
                if (!me.invitation) return fail(403, "invitations are not allowed for this user");
                Map<String, Object> texts = new LinkedHashMap<>();
                List<String> fresh = new ArrayList<>();
                int used = 0;
                for (Invitation i : invitations) if (i.fromUser == me.id) used++;
                for (String id : ids(r.p("ids"))) {
                    Invitation mine = null;
                    for (Invitation i : invitations) if (String.valueOf(i.twId).equals(id) && i.fromUser == me.id && i.usedBy == 0) mine = i;
                    if (mine != null) { if ("1".equals(r.p("resend"))) texts.put(id, inviteText(mine.code)); }
                    else if (byTwId(id) == null && !"1".equals(r.p("resend"))) fresh.add(id);
                }
                if (used + fresh.size() > me.invitationMax) return json(503, envelope(503, "invitation limit reached", null));
                for (String id : fresh) {
                    Invitation i = new Invitation();
                    i.code = code(8); i.twId = Long.parseLong(id); i.fromUser = me.id; i.byAdmin = me.staff; i.date = now();
                    invitations.add(i);
                    texts.put(id, inviteText(i.code));
                }
                return ok(map("messages", texts));
            }
            default: return null;
        }
    }

    private Resp loginTwitter(Req r) {
        Invitation inv = null;
        for (Invitation i : invitations) if (i.code.equalsIgnoreCase(r.p("code").trim())) inv = i;
        if (inv == null) return fail(404, "unknown invite code");
        User u = byTwId(r.p("id"));
        if (u == null) {
            if (inv.usedBy != 0) return fail(403, "this invite code has already been used");
            u = new User();
            u.id = nextId++; u.twId = r.l("id", 0); u.uid = "u" + u.id; u.token = "token-" + u.id; u.qrCode = code(10);
            users.add(u);
            inv.usedBy = u.id;
        }
        lastAuthedUserId = u.id;
        return ok(map("token", u.token, "user", map("id", u.id, "uid", u.uid, "name", u.nickname)));
    }

    // ---- Twitter REST (direct on localhost)
    private Resp twitter(Req r) {
        Matcher m = Pattern.compile("oauth_token=\"tw-token-(\\d+)\"").matcher(r.headers.getOrDefault("Authorization", ""));
        TwitterAccount caller = m.find() ? account(Long.parseLong(m.group(1))) : null;
        if (caller == null) return twitterError(401, 89, "Invalid or expired token.");
        String key = caller.id + " " + r.path;
        twitterCalls.put(key, twitterCalls.getOrDefault(key, 0) + 1);
        switch (r.path) {
            case "/1.1/users/show.json": {
                TwitterAccount a = account(r.l("user_id", 0));
                return a == null ? twitterError(404, 50, "User not found.") : json(200, twitterUser(a));
            }
            case "/1.1/followers/list.json": {
                if (twitterCalls.get(key) > twitterRateLimit) return twitterError(429, 88, "Rate limit exceeded.");
                TwitterAccount a = account(r.l("user_id", 0));
                if (a == null) return twitterError(404, 50, "User not found.");
                int start = (int) Math.max(0, r.l("cursor", -1)), size = a.followers.size();
                int end = (int) Math.min(size, start + Math.min(r.l("count", 20), followersPageMax));
                List<Object> page = new ArrayList<>();
                for (long id : a.followers.subList(Math.min(start, size), end)) page.add(twitterUser(account(id)));
                long next = end < size ? end : 0;
                return json(200, map("users", page, "next_cursor", next, "next_cursor_str", String.valueOf(next)));
            }
            case "/1.1/direct_messages/events/new.json": {
                JsonObject ev = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject()
                        .getAsJsonObject("event").getAsJsonObject("message_create");
                TwitterAccount to = account(ev.getAsJsonObject("target").get("recipient_id").getAsLong());
                if (to == null) return twitterError(404, 108, "Cannot find specified user.");
                DirectMessage dm = new DirectMessage();
                dm.from = caller.id; dm.to = to.id; dm.text = ev.getAsJsonObject("message_data").get("text").getAsString(); dm.date = now();
                directMessages.add(dm);
                return json(200, map("event", map("type", "message_create", "id", String.valueOf(nextId++),
                        "created_timestamp", String.valueOf(System.currentTimeMillis()),
                        "message_create", map("target", map("recipient_id", String.valueOf(to.id)),
                                "sender_id", String.valueOf(caller.id), "message_data", map("text", dm.text)))));
            }
            default: return twitterError(404, 34, "Sorry, that page does not exist.");
        }
    }

    private Map<String, Object> twitterUser(TwitterAccount a) {
        String url = "http://images.example/" + a.image;
        return map("id", a.id, "id_str", String.valueOf(a.id), "name", a.name, "screen_name", a.screenName,
                "profile_image_url", url, "profile_image_url_https", url);
    }

    private Resp twitterError(int status, int code, String message) {
        return json(status, map("errors", Arrays.asList(map("code", code, "message", message))));
    }

    // ---- state helpers (ChatSocket uses them too, holding the lock)
    User user(long id) { for (User u : users) if (u.id == id) return u; return null; }
    User userByToken(String token) { for (User u : users) if (u.token != null && u.token.equals(token)) return u; return null; }
    private User byUid(String uid) { for (User u : users) if (uid.equals(u.uid)) return u; return null; }
    private User byTwId(String twId) { for (User u : users) if (String.valueOf(u.twId).equals(twId)) return u; return null; }
    private TwitterAccount account(long id) { for (TwitterAccount a : twitterAccounts) if (a.id == id) return a; return null; }
    Friend relation(long owner, long friend) { for (Friend f : friends) if (f.owner == owner && f.friend == friend) return f; return null; }
    Group groupByRoom(long room) { for (Group g : groups) if (g.roomId == room) return g; return null; }

    List<Long> roomMembers(long room) {
        Group g = groupByRoom(room);
        if (g != null) return g.members;
        List<Long> ids = new ArrayList<>();
        for (Friend f : friends) if (f.roomId == room && !ids.contains(f.owner)) ids.add(f.owner);
        return ids;
    }

    String readDate(long room, long user) { for (ReadDate d : readDates) if (d.room == room && d.user == user) return d.date; return null; }

    void setReadDate(long room, long user, String date) {
        for (ReadDate d : readDates) if (d.room == room && d.user == user) { d.date = date; return; }
        ReadDate d = new ReadDate();
        d.room = room; d.user = user; d.date = date;
        readDates.add(d);
    }

    private void befriend(User me, User u) {
        Friend back = relation(u.id, me.id);
        long room = back != null ? back.roomId : nextId++;
        friends.add(new Friend(me.id, u.id, room, 1));
        if (back == null) friends.add(new Friend(u.id, me.id, room, 0));
    }

    private User authed(Req r) {
        String h = r.headers.getOrDefault("Authorization", "");
        User u = h.startsWith("Bearer ") ? userByToken(h.substring(7).trim()) : null;
        if (u != null) lastAuthedUserId = u.id;
        return u;
    }

    private Message last(long room) {
        Message last = null;
        for (Message m : messages) if (m.room == room && (last == null || m.date.compareTo(last.date) >= 0)) last = m;
        return last;
    }

    private Map<String, Object> friendItem(User viewer, User u) {
        Friend f = relation(viewer.id, u.id);
        int invited = 0;
        for (Invitation i : invitations) if (i.fromUser == u.id) invited++;
        Message last = f == null ? null : last(f.roomId);
        Map<String, Object> m = map("userId", u.id, "uid", u.uid, "name", u.nickname, "message", u.message, "image", u.image,
                "twId", String.valueOf(u.twId), "staff", u.staff ? 1 : 0, "roomId", f == null ? 0 : f.roomId,
                "dstate", f == null ? 0 : f.dstate, "chatted", last != null ? 1 : 0, "num_of_invited", invited);
        if (last != null) m.put("msg", messageJson(last));
        return m;
    }

    private Map<String, Object> groupItem(Group g) {
        Message last = last(g.roomId);
        Map<String, Object> m = map("groupId", g.id, "roomId", g.roomId, "name", g.name, "image", g.image, "message", g.message,
                "numOfMember", g.members.size(), "chatted", last != null ? 1 : 0);
        if (last != null) m.put("msg", messageJson(last));
        return m;
    }

    static Map<String, Object> messageJson(Message m) {
        Map<String, Object> attr = new LinkedHashMap<>();
        if (m.balloon != 0) attr.put("balloon", m.balloon);
        if (m.stamp != null) attr.put("stamp", m.stamp);
        if (m.aid != null) attr.put("aid", m.aid);
        return map("type", m.type, "room", m.room, "from", m.from, "to", m.to, "body", m.body == null ? "" : m.body,
                "date", m.date, "attr", attr);
    }

    private static List<String> ids(String jsonArray) {
        List<String> ids = new ArrayList<>();
        if (jsonArray.isEmpty()) return ids;
        new JsonParser().parse(jsonArray).getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    private static String inviteText(String code) {
        return "You are invited to our chat. Invite code: " + code + " planet-chat-app://invitation=" + code;
    }

    private final Random random = new Random();

    private String code(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ---- answers
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> m = map("code", code, "message", message);
        if (data != null) m.put("data", data);
        return m;
    }

    private static Resp json(int status, Object body) {
        return new Resp(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Resp ok(Object data) { return json(200, envelope(200, "OK", data)); }
    private static Resp fail(int code, String message) { return json(200, envelope(code, message, null)); }
    private static Resp unauthorized() { return json(401, envelope(401, "authentication required", null)); }
    private static Resp html(String s) { return new Resp(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    private String timelineHtml() {
        StringBuilder b = new StringBuilder("<html><body><h1>Timeline</h1>");
        for (Post p : timeline) {
            b.append("<div><p>").append(p.date).append(" ").append(p.text).append("</p>");
            if (p.image != null) b.append("<a href=\"planet-chat-app://save-img/?path=./").append(p.image).append("\"><img src=\"./")
                    .append(p.image).append("\"></a>");
            b.append("</div>");
        }
        return b.append("</body></html>").toString();
    }

    private static String imageType(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
    }

    private static byte[] png(Color c) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        return write(img);
    }

    private static byte[] qr(String text) {
        try {
            return write(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] write(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the site's servers (portal.example, service.example, ads-server.example,
// adboard.example, play.google.com), used by the tests and the start command. Its answers
// are computed from seed.txt and from what the app sent before.
package site;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    private static final String IMAGES = "/images/com_adsmanager/img/";

    static class Member {
        int id, points, minimum, trust;
        String login, password, rating;
    }

    static class Ad {
        int id, group, member;
        String caption, description, price, picture, contact, days, place, date;
        boolean required;
    }

    static class Transfer {
        int id, from, to, points;
        String created, accepted, object;
    }

    static class Reply {
        int code = 200;
        String body = "", type = "text/plain; charset=UTF-8", cookie;
        byte[] bytes;
    }

    private final File seed;
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private ExecutorService executor;
    private byte[] jpeg;

    private Map<Integer, Member> members;
    private Map<Integer, String> groups;
    private Map<Integer, Ad> offers, requests;
    private Set<String> pictures;
    private List<Transfer> transfers;
    private Map<String, Integer> sessions;
    private volatile String storeVersion;

    /** Faults for the tests, cleared by reset(): drop closes each connection unanswered (a broken network), fail answers each request with a 500. */
    public volatile boolean drop, fail;

    private SiteServer(File seed) {
        this.seed = seed;
    }

    public static SiteServer start(int port, File seed, File keystore, String password) throws Exception {
        SiteServer site = new SiteServer(seed);
        site.reset();
        site.jpeg = placeholderJpeg();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        site.server = ssl.getServerSocketFactory().createServerSocket(port);
        site.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        });
        site.executor.execute(() -> {
            while (!site.server.isClosed()) {
                try {
                    Socket socket = site.server.accept();
                    site.executor.execute(() -> site.handle(socket));
                } catch (IOException e) {
                    // the next connection
                }
            }
        });
        return site;
    }

    /** Reloads the seed: forgets sessions, transfers and purchases made since. */
    public synchronized void reset() throws IOException {
        drop = fail = false;
        members = new TreeMap<>();
        groups = new TreeMap<>();
        offers = new TreeMap<>();
        requests = new TreeMap<>();
        pictures = new HashSet<>();
        transfers = new ArrayList<>();
        sessions = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f[0].equals("member")) {
                    Member m = new Member();
                    m.id = Integer.parseInt(f[1]);
                    m.login = f[2];
                    m.password = f[3];
                    m.points = Integer.parseInt(f[4]);
                    m.minimum = Integer.parseInt(f[5]);
                    m.rating = f[6];
                    m.trust = Integer.parseInt(f[7]);
                    members.put(m.id, m);
                } else if (f[0].equals("group")) {
                    groups.put(Integer.parseInt(f[1]), f[2]);
                } else if (f[0].equals("offer") || f[0].equals("request")) {
                    boolean offer = f[0].equals("offer");
                    int i = 1;
                    Ad a = new Ad();
                    a.id = Integer.parseInt(f[i++]);
                    a.group = Integer.parseInt(f[i++]);
                    a.member = Integer.parseInt(f[i++]);
                    a.caption = f[i++];
                    a.description = f[i++];
                    a.price = f[i++];
                    a.picture = f[i++];
                    if (offer) a.required = f[i++].equals("1");
                    a.contact = f[i++];
                    a.days = f[i++];
                    a.place = f[i++];
                    a.date = f[i];
                    (offer ? offers : requests).put(a.id, a);
                } else if (f[0].equals("picture")) {
                    pictures.add(f[1]);
                } else if (f[0].equals("transfer")) {
                    Transfer t = new Transfer();
                    t.id = Integer.parseInt(f[1]);
                    t.from = byLogin(f[2]).id;
                    t.to = byLogin(f[3]).id;
                    t.points = Integer.parseInt(f[4]);
                    t.created = f[5];
                    t.accepted = f[6].equals("-") ? null : f[6];
                    t.object = f[7];
                    transfers.add(t);
                } else if (f[0].equals("store")) {
                    storeVersion = f[1];
                } else {
                    throw new IOException("Bad seed line: " + line);
                }
            }
        }
    }

    /** Sets the newest version the store page shows. */
    public void setStoreVersion(String version) {
        storeVersion = version;
    }

    /** One HTTP/1.1 exchange a connection; header names are sent exactly as written (Set-Cookie). */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);
            if (drop) return;
            String target = request[1];
            int q = target.indexOf('?');
            Map<String, String> p = new HashMap<>();
            decode(q < 0 ? null : target.substring(q + 1), p);
            decode(new String(body, StandardCharsets.UTF_8), p);
            Reply r;
            try {
                String cookie = headers.get("cookie");
                r = fail ? status(new Reply(), 500, "Server error")
                        : answer(request[0], q < 0 ? target : target.substring(0, q), p, cookie == null ? null : Collections.singletonList(cookie));
            } catch (RuntimeException e) {
                r = new Reply();
                r.code = 500;
                r.body = "Server error";
            }
            byte[] data = r.bytes != null ? r.bytes : r.body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + " " + (r.code == 200 ? "OK" : "Error") + "\r\n");
            head.append("Content-Type: ").append(r.type).append("\r\n");
            if (r.cookie != null) head.append("Set-Cookie: ").append(r.cookie).append("\r\n");
            head.append("Content-Length: ").append(data.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private synchronized Reply answer(String method, String path, Map<String, String> p, List<String> cookies) {
        Reply r = new Reply();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.startsWith(IMAGES) && path.endsWith("a.jpg")
                && pictures.contains(path.substring(IMAGES.length(), path.length() - 5))) {
            if (!method.equals("GET")) return status(r, 405, "Method not allowed");
            r.type = "image/jpeg";
            r.bytes = jpeg;
            return r;
        }
        if (path.equals("/store/apps/details")) {
            r.type = "text/html; charset=UTF-8";
            r.body = "<html><body><div>Current Version</div><span>" + storeVersion + "</span></body></html>";
            return r;
        }
        if (path.equals("/component/comprofiler/login")) {
            Member m = byLogin(get(p, "username"));
            if (m != null && m.password.equals(get(p, "passwd"))) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) token.append(String.format("%02x", x));
                sessions.put(token.toString(), m.id);
                r.cookie = "session=" + token + "; Path=/";
                r.body = m.points + "|" + m.rating + "|" + m.minimum;
            }
            return r;
        }
        if (path.startsWith(IMAGES)) return status(r, 404, "Not found");
        Member me = session(cookies);
        if (me == null) return status(r, 403, "Forbidden");
        StringBuilder s = new StringBuilder();
        if (path.equals("/") && "com_tranz".equals(p.get("option"))) {
            for (Transfer t : transfers) {
                if (t.from != me.id && t.to != me.id) continue;
                Member to = members.get(t.to);
                s.append(rec(t.id, members.get(t.from).login, to.login, t.points, to.rating, t.created,
                        t.accepted == null ? "-" : t.accepted, t.object.isEmpty() ? "-" : t.object));
            }
            r.body = s.length() == 0 ? "><" : s.toString();
            return r;
        }
        if (!path.equals("/component")) return status(r, 404, "Not found");
        String idx = get(p, "idx");
        if (idx.equals("2") || idx.equals("3")) {
            boolean offer = idx.equals("3");
            int group = number(get(p, "group"));
            s.append(">0,Все");
            for (Map.Entry<Integer, String> g : groups.entrySet()) s.append('|').append(g.getKey()).append(',').append(g.getValue());
            s.append('<');
            for (Ad a : (offer ? offers : requests).values()) {
                if (group > 0 && a.group != group) continue;
                Member m = members.get(a.member);
                if (offer) s.append(rec(a.id, m.trust, a.caption, m.rating, a.description, a.price, m.login));
                else s.append(rec(a.id, m.trust, a.caption, a.description, a.price, m.login));
            }
        } else if (idx.equals("4")) {
            for (Member m : members.values()) {
                s.append(rec(m.id, m.trust, m.login, m.rating, m.minimum, limit(m), m.points));
            }
        } else if (idx.equals("5")) {
            Ad a = requests.get(number(get(p, "no")));
            if (a == null) return status(r, 404, "Not found");
            s.append(rec(a.picture, a.caption, a.description, a.price, members.get(a.member).login, a.contact,
                    a.days, a.place, a.date));
        } else if (idx.equals("6")) {
            Ad a = offers.get(number(get(p, "no")));
            if (a == null) return status(r, 404, "Not found");
            Member m = members.get(a.member);
            s.append(rec(a.id, a.picture, a.caption, a.description, "Цена: " + a.price, "Продавец: " + m.login,
                    a.required ? "1" : "", m.rating, a.contact, a.days, a.place, a.date));
        } else if (idx.equals("9") || idx.equals("11")) {
            s.append(rec(me.login, me.points, me.minimum, unapproved(me)));
            if (idx.equals("11")) {
                for (Member m : members.values()) {
                    if (m.id != me.id) s.append(rec(m.id, m.login));
                }
            }
        } else if (idx.equals("10")) {
            Ad a = offers.get(number(get(p, "adno")));
            if (a == null) s.append(">error:Предложение не найдено<");
            else s.append(pay(me, members.get(a.member), get(p, "point"), "Покупка " + a.caption, "Покупка оформлена"));
        } else if (idx.equals("12")) {
            Member to = members.get(number(get(p, "user")));
            if (to == null || to.id == me.id) s.append(">error:Участник не найден<");
            else s.append(pay(me, to, get(p, "points"), get(p, "comment").replaceAll("[|<>]", " "), null));
        } else {
            return status(r, 404, "Not found");
        }
        r.body = s.toString();
        return r;
    }

    /** Records an unaccepted transfer after checking the amount against the sender's limit. */
    private String pay(Member from, Member to, String amount, String object, String ok) {
        int points = number(amount);
        if (points <= 0) return ">error:Неверное количество баллов<";
        int limit = limit(from);
        if (points > limit) return ">error:Недостаточно баллов, лимит " + limit + "<";
        Transfer t = new Transfer();
        t.id = transfers.isEmpty() ? 1 : transfers.get(transfers.size() - 1).id + 1;
        t.from = from.id;
        t.to = to.id;
        t.points = points;
        t.created = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        t.object = object;
        transfers.add(t);
        return ">ok:" + (ok != null ? ok : "Переведено " + points + " баллов участнику " + to.login) + "<";
    }

    private int unapproved(Member m) {
        int sum = 0;
        for (Transfer t : transfers) {
            if (t.from == m.id && t.accepted == null) sum += t.points;
        }
        return sum;
    }

    private int limit(Member m) {
        return m.minimum + m.points - unapproved(m);
    }

    private Member byLogin(String login) {
        for (Member m : members.values()) {
            if (m.login.equals(login)) return m;
        }
        return null;
    }

    private Member session(List<String> cookies) {
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (!part.startsWith("session=")) continue;
                Integer id = sessions.get(part.substring(8));
                if (id != null) return members.get(id);
            }
        }
        return null;
    }

    /** One answer record: the fields joined by | between > and <. */
    private static String rec(Object... fields) {
        StringBuilder s = new StringBuilder(">");
        for (int i = 0; i < fields.length; i++) s.append(i == 0 ? "" : "|").append(fields[i]);
        return s.append('<').toString();
    }

    private static Reply status(Reply r, int code, String body) {
        r.code = code;
        r.body = body;
        return r;
    }

    private static String get(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    /** Parses a whole number; anything else gives -1. */
    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void decode(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
    }

    /** The pictures' placeholder: one solid blue block, to stand out from the white screen */
    private static byte[] placeholderJpeg() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, 0x3F7FBF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}

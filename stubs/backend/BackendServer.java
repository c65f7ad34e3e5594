/*
 * Stand-in for the app's backend server, which can't be had: a small working server on
 * the JDK's own HTTP server. It answers every route the app calls under v0/ (form-encoded bodies
 * and query parameters as the app's OAuth client sends them; a request's oauth_token names its
 * customer, signatures are not checked), the e-mail address check asked of base_mailgun_url, and
 * the avatar upload form. Routes of its own, under /stub/, stand for the outside world:
 * GET /stub/codes/{phone or e-mail} shows the last code sent there, GET /stub/records the
 * device, push and geofence reports it keeps and the pushes it sends, and
 * POST /stub/reservations/{id}/state (state=seated|bill_submitted|finished, amount, tax) moves a
 * table on as the restaurant would.
 * State lives in memory (Store), seeded from seed.json.
 */
package backend;

import backend.Store.Customer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    /** One request: path groups, query and form parameters merged, and the customer its token names. */
    static final class Call {
        String[] groups;
        Map<String, String> params = new HashMap<String, String>();
        Customer customer;
        HttpExchange exchange;
        byte[] body;

        String param(String name) {
            String value = params.get(name);
            if (value == null) {
                throw new Store.Fail(400, "missing_parameter", name + " is required");
            }
            return value;
        }

        int intParam(String name) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                throw new Store.Fail(400, "bad_parameter", name + " must be a number");
            }
        }

        double doubleParam(String name) {
            try {
                return Double.parseDouble(param(name).trim());
            } catch (NumberFormatException e) {
                throw new Store.Fail(400, "bad_parameter", name + " must be a number");
            }
        }

        int group(int index) {
            return Integer.parseInt(groups[index]);
        }

        Customer me() {
            if (customer == null) {
                throw new Store.Fail(401, "unauthorized", "A valid oauth_token is required");
            }
            return customer;
        }

        /** The signed-in customer, who must be the one a customers/{cid} path names. */
        Customer me(int customerId) {
            if (me().id != customerId) {
                throw new Store.Fail(403, "forbidden", "Not your customer id");
            }
            return customer;
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.handler = handler;
        }
    }

    private static final class Reply {
        final String contentType;
        final byte[] bytes;

        Reply(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final Map<Integer, BackendServer> RUNNING = new HashMap<Integer, BackendServer>();
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final HttpServer server;
    private final int port;
    final Store store;
    private final List<Route> routes = new ArrayList<Route>();

    /** Starts the server on the loopback port, or returns the one already running there. */
    public static synchronized BackendServer start(int port) {
        BackendServer running = RUNNING.get(port);
        if (running == null) {
            try {
                running = new BackendServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            RUNNING.put(port, running);
        }
        return running;
    }

    public synchronized void stop() {
        synchronized (BackendServer.class) {
            RUNNING.remove(port);
        }
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackendServer backend = start(port);
        backend.store.verbose = true;
        System.out.println("[backend] listening on http://127.0.0.1:" + port + "/ (codes it sends are printed here)");
    }

    private BackendServer(int port) throws IOException {
        try {
            store = new Store(new JSONObject(readSeed()), "127.0.0.1:" + port);
        } catch (JSONException e) {
            throw new IOException("Bad seed.json: " + e.getMessage(), e);
        }
        addRoutes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-" + port);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
        this.port = port;
    }

    private static String readSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/backend/seed.json"));
        }
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String text, Map<String, String> into) throws IOException {
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return into;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            Call call = new Call();
            call.exchange = exchange;
            call.body = readAll(exchange.getRequestBody());
            parseForm(exchange.getRequestURI().getRawQuery(), call.params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || !contentType.startsWith("multipart/")) {
                parseForm(new String(call.body, "UTF-8"), call.params);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher token = TOKEN.matcher(authorization == null ? "" : authorization);
            String path = exchange.getRequestURI().getPath();
            result = null;
            boolean pathFound = false;
            synchronized (store) {
                call.customer = token.find() ? store.customerForToken(URLDecoder.decode(token.group(1), "UTF-8")) : null;
                for (Route route : routes) {
                    Matcher matcher = route.pattern.matcher(path);
                    if (matcher.matches()) {
                        pathFound = true;
                        if (route.method.equals(exchange.getRequestMethod())) {
                            call.groups = new String[matcher.groupCount() + 1];
                            for (int i = 0; i <= matcher.groupCount(); i++) {
                                call.groups[i] = matcher.group(i);
                            }
                            result = route.handler.handle(call);
                            break;
                        }
                    }
                }
            }
            if (call.groups == null) {
                throw pathFound ? new Store.Fail(405, "method_not_allowed", exchange.getRequestMethod() + " " + path)
                        : new Store.Fail(404, "not_found", "No route " + path);
            }
        } catch (Store.Fail fail) {
            status = fail.status;
            result = errorJson(fail);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = errorJson(new Store.Fail(500, "server_error", String.valueOf(e)));
        }
        Reply reply = result instanceof Reply ? (Reply) result
                : new Reply("application/json", String.valueOf(result == null ? "{}" : result).getBytes("UTF-8"));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(status, reply.bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.bytes);
        out.close();
    }

    private static JSONObject errorJson(Store.Fail fail) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", fail.error);
            o.put("message", fail.getMessage());
            for (Map.Entry<String, Object> entry : fail.extra.entrySet()) {
                o.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException ignored) {
            // only finite numbers and strings are put
        }
        return o;
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private static final String V0 = "/v0/";
    private static final String ID = "(-?[0-9]+)";

    private void addRoutes() {
        final Store s = store;

        // ------------------------------------------------------------ users and devices
        on("GET", V0 + "users", c -> s.userJson(c.me()));
        on("PUT", V0 + "users", c -> {
            Customer me = c.me();
            if (c.params.containsKey("default_tip")) {
                double tip = c.doubleParam("default_tip");
                if (tip < 0 || tip > 1) {
                    throw new Store.Fail(400, "bad_tip", "default_tip is a fraction between 0 and 1");
                }
                me.defaultTip = tip;
            }
            if (c.params.containsKey("avatar_filename")) {
                String key = c.param("avatar_filename");
                if (!s.avatars.containsKey(key) || !Integer.valueOf(me.id).equals(s.uploads.get(key))) {
                    throw new Store.Fail(400, "no_upload", "No uploaded avatar " + key);
                }
                me.avatarKey = key;
            }
            return s.userJson(me);
        });
        on("POST", V0 + "devices", c -> {
            Customer me = c.me();
            JSONObject device = null;
            for (JSONObject known : s.devices) {
                if (known.getInt("customer_id") == me.id && (c.params.containsKey("object_id")
                        ? c.params.get("object_id").equals(Store.text(known, "object_id"))
                        : known.isNull("object_id") && c.params.get("device_model").equals(Store.text(known, "device_model")))) {
                    device = known;
                }
            }
            if (device == null) {
                device = new JSONObject();
                device.put("id", s.devices.size() + 1);
                s.devices.add(device);
            }
            device.put("customer_id", me.id);
            device.put("object_id", c.params.get("object_id"));
            device.put("device_token", c.params.get("device_token"));
            device.put("device_model", c.params.get("device_model"));
            device.put("os_version", c.params.get("os_version"));
            return device;
        });
        on("POST", V0 + "devices/([^/]+)/syn/([^/]+)/ack", c -> {
            JSONObject ack = new JSONObject();
            ack.put("device_id", c.groups[1]);
            ack.put("syn_id", c.groups[2]);
            ack.put("acknowledged_at", Store.formatDate(new Date()));
            s.synAcks.add(ack);
            return ack;
        });
        on("POST", V0 + "push_notifications/" + ID + "/events", c -> {
            JSONObject event = new JSONObject();
            event.put("push_id", c.group(1));
            event.put("event_type", c.param("event_type"));
            event.put("customer_id", c.customer == null ? null : c.customer.id);
            s.pushEvents.add(event);
            return event;
        });
        on("GET", V0 + "phone_numbers/account_status", c -> {
            c.me();
            JSONObject reply = new JSONObject();
            String csv = c.params.get("phone_numbers_csv");
            String[] numbers = csv == null || csv.isEmpty() ? new String[0] : csv.split(",");
            // The app keys the reply by each contact's own comma-joined numbers, which the flat csv
            // no longer shows, so every run of up to five neighbouring numbers gets an answer.
            for (int first = 0; first < numbers.length; first++) {
                String key = "";
                boolean hasAccount = false;
                boolean floated = false;
                for (int last = first; last < numbers.length && last < first + 5; last++) {
                    String phone = Store.normalizePhone(numbers[last]);
                    key = last == first ? numbers[last] : key + "," + numbers[last];
                    hasAccount |= s.byPhone(phone, false) != null;
                    floated |= s.byPhone(phone, true) != null;
                    reply.put(key, new JSONObject().put("has_account", hasAccount).put("is_floated", floated));
                }
            }
            return reply;
        });

        // ------------------------------------------------------------ phone codes, sign-up, login
        on("POST", V0 + "phone_numbers/([0-9]+)/send_confirmation_code", c -> {
            String phone = Store.normalizePhone(c.groups[1]);
            if (phone.length() != 10) {
                throw new Store.Fail(400, "bad_phone_number", "A phone number has 10 digits");
            }
            String code = s.randomDigits(6);
            s.pendingCodes.put(phone, code);
            s.send(phone, code, "Your code is " + code + ". Or tap https://app.linkhub.example/verify/" + code);
            return new JSONObject().put("phone_number", phone);
        });
        on("POST", V0 + "phone_numbers/([0-9]+)/redeem_confirmation_code", c -> {
            String phone = Store.normalizePhone(c.groups[1]);
            String code = s.pendingCodes.get(phone);
            if (code == null || !code.equals(c.param("code").trim())) {
                throw new Store.Fail(400, "invalid_code", "The code is wrong or expired");
            }
            s.pendingCodes.remove(phone);
            Customer account = s.byPhone(phone, false);
            if (account != null && account.phoneOutdated) {
                String token = s.randomHex(12);
                s.emailTokens.put(token, account.id);
                s.send(account.email, token, "Confirm your phone: https://app.linkhub.example/verify_email?email_address="
                        + java.net.URLEncoder.encode(account.email, "UTF-8") + "&token=" + token);
                throw new Store.Fail(409, "phone_outdated", "Confirm by e-mail").with("masked_email_address", Store.maskEmail(account.email));
            }
            if (account != null) {
                return s.login(account);
            }
            String token = s.randomHex(12);
            s.signupTokens.put(token, phone);
            Customer floated = s.byPhone(phone, true);
            if (floated != null) {
                floated.signupToken = token;
                Customer floater = floated.createdById == null ? null : s.customers.get(floated.createdById);
                Store.Merchant merchant = floated.floatMerchantId == null ? null : s.merchants.get(floated.floatMerchantId);
                throw new Store.Fail(402, "floated", "Your meal was covered; settle up to sign up")
                        .with("token", token).with("customer_id", String.valueOf(floated.id))
                        .with("floater", floater == null ? null : Store.shortName(floater.name))
                        .with("merchant_name", merchant == null ? null : merchant.seed.getString("name"))
                        .with("float_amount", floated.floatAmount).with("credit_amount", floated.credit);
            }
            return new JSONObject().put("token", token);
        });
        on("POST", V0 + "email_addresses/verify", c -> {
            Integer id = s.emailTokens.get(c.param("token"));
            Customer account = id == null ? null : s.customers.get(id);
            if (account == null || !c.param("email_address").equalsIgnoreCase(account.email)) {
                throw new Store.Fail(400, "invalid_token", "The e-mail link is wrong or used");
            }
            s.emailTokens.remove(c.param("token"));
            account.phoneOutdated = false;
            return s.login(account);
        });
        on("GET", V0 + "validations", c -> {
            String email = c.param("email_address");
            JSONObject available = new JSONObject().put("available", s.byEmail(email) == null);
            return new JSONObject().put("email_address", available);
        });
        on("POST", V0 + "customers", c -> {
            String phone = s.signupTokens.get(c.param("password"));
            if (phone == null || (c.params.containsKey("phone_number") && !c.params.get("phone_number").isEmpty()
                    && !phone.equals(Store.normalizePhone(c.params.get("phone_number"))))) {
                throw new Store.Fail(400, "invalid_token", "The sign-up token does not belong to this phone number");
            }
            if (s.byPhone(phone, false) != null) {
                throw new Store.Fail(409, "phone_taken", "This phone number has an account");
            }
            Customer me = signupDetails(s, c, null);
            me.phone = phone;
            me.password = c.param("password");
            s.signupTokens.remove(c.param("password"));
            s.register(me);
            for (Store.Table t : s.tables.values()) {
                for (Store.Invite invite : t.invites) {
                    if (phone.equals(invite.phone) && me.referrerName == null) {
                        Customer inviter = s.customers.get(invite.inviterId);
                        me.referrerName = Store.shortName(inviter.name);
                        me.credit = s.seedDouble("invite_signup_credit");
                    }
                    if (phone.equals(invite.phone)) {
                        invite.recipientId = me.id;
                    }
                }
            }
            return s.login(me);
        });
        on("POST", V0 + "customers/" + ID + "/settle_up", c -> {
            Customer floated = s.customers.get(c.group(1));
            if (floated == null || !floated.floated || floated.signupToken == null || !floated.signupToken.equals(c.param("token"))) {
                throw new Store.Fail(400, "invalid_token", "The sign-up token does not belong to this customer");
            }
            if (!floated.phone.equals(Store.normalizePhone(c.param("phone_number")))) {
                throw new Store.Fail(400, "bad_phone_number", "Not the floated phone number");
            }
            signupDetails(s, c, floated);
            s.addCardFromCsv(floated, c.params.get("tokenized_cards_csv"), true);
            s.signupTokens.remove(floated.signupToken);
            floated.signupToken = null;
            floated.referrerName = floated.createdById == null ? null : Store.shortName(s.customers.get(floated.createdById).name);
            s.register(floated);
            return s.login(floated);
        });
        on("POST", V0 + "session/?", c -> {
            Customer account = s.byEmail(c.param("email_address"));
            if (account == null || account.password == null || !account.password.equals(c.param("password"))) {
                throw new Store.Fail(401, "unauthorized", "Wrong e-mail address or password");
            }
            return s.login(account);
        });

        // ------------------------------------------------------------ customer settings
        on("PUT", V0 + "customers/" + ID, c -> {
            Customer me = c.me(c.group(1));
            String email = c.params.get("email_address");
            if (email != null && !email.isEmpty()) {
                if (!Store.validEmail(email)) {
                    throw new Store.Fail(400, "bad_email", "Not an e-mail address");
                }
                if (s.byEmail(email) != null && s.byEmail(email) != me) {
                    throw new Store.Fail(409, "email_taken", "This e-mail address is taken");
                }
            }
            String phone = c.params.get("phone_number");
            if (phone != null && !phone.isEmpty()) {
                phone = Store.normalizePhone(phone);
                if (phone.length() != 10) {
                    throw new Store.Fail(400, "bad_phone_number", "A phone number has 10 digits");
                }
                if (s.byPhone(phone, false) != null && s.byPhone(phone, false) != me) {
                    throw new Store.Fail(409, "phone_taken", "This phone number is taken");
                }
                me.phone = phone;
            }
            if (email != null && !email.isEmpty()) {
                me.email = email;
            }
            return s.fullCustomer(me);
        });
        on("POST", V0 + "customers/" + ID + "/apply_credit", c -> {
            Customer me = c.me(c.group(1));
            String code = c.param("code").trim().toUpperCase();
            Double amount = s.promoCodes.get(code);
            Customer referrer = null;
            for (Customer other : s.customers.values()) {
                if (code.equals(other.promoCode) && other != me) {
                    referrer = other;
                    amount = s.seedDouble("referral_credit");
                }
            }
            if (amount == null || me.usedCodes.contains(code) || (referrer != null && me.referrerName != null)) {
                throw new Store.Fail(400, "invalid_code", "This code is not valid for you");
            }
            me.usedCodes.add(code);
            me.credit = Store.round(me.credit + amount);
            if (referrer != null) {
                me.referrerName = Store.shortName(referrer.name);
            }
            return s.fullCustomer(me);
        });
        on("PUT", V0 + "customers/" + ID + "/preferences", c -> {
            Customer me = c.me(c.group(1));
            boolean value = Boolean.parseBoolean(c.param("value"));
            String preference = c.param("preference");
            if ("location_tracking_enabled".equals(preference)) {
                me.prefTracking = value;
            } else if ("notify_new_restaurants".equals(preference)) {
                me.prefNewRestaurants = value;
            } else if ("zagat_email_opt_in".equals(preference)) {
                me.prefZagat = value;
            } else {
                throw new Store.Fail(400, "unknown_preference", preference);
            }
            return s.fullCustomer(me);
        });
        on("POST", V0 + "customers/" + ID + "/saved_merchants", c -> {
            Customer me = c.me(c.group(1));
            Store.Merchant m = s.merchant(c.intParam("merchant_id"));
            me.saved.put(m.id, c.params.get("source"));
            return s.merchantJson(m, me);
        });
        on("DELETE", V0 + "customers/" + ID + "/saved_merchants/" + ID, c -> {
            Customer me = c.me(c.group(1));
            Store.Merchant m = s.merchant(c.group(2));
            me.saved.remove(m.id);
            return s.merchantJson(m, me);
        });
        on("GET", V0 + "customers/" + ID + "/reservation_history", c -> {
            Customer me = c.me(c.group(1));
            int offset = c.params.containsKey("offset") ? c.intParam("offset") : 0;
            int limit = c.params.containsKey("limit") ? c.intParam("limit") : 20;
            List<Store.Table> past = new ArrayList<Store.Table>();
            for (Store.Table t : s.tables.values()) {
                if ("finished".equals(t.state) && Store.diner(t, me) != null) {
                    past.add(0, t);
                }
            }
            JSONArray page = new JSONArray();
            for (int i = offset; i < past.size() && i < offset + limit; i++) {
                page.put(s.tableJson(past.get(i), me));
            }
            return page;
        });
        on("GET", V0 + "customers/" + ID + "/pending_reviews", c -> {
            Customer me = c.me(c.group(1));
            JSONArray list = new JSONArray();
            for (Store.Review r : s.reviews.values()) {
                if (r.customerId == me.id && "pending".equals(r.status)) {
                    list.put(s.reviewJson(r, me));
                }
            }
            return list;
        });
        on("POST", V0 + "customers/" + ID + "/reviews/" + ID + "/(complete|skip)", c -> {
            Customer me = c.me(c.group(1));
            Store.Review r = s.reviews.get(c.group(2));
            if (r == null || r.customerId != me.id) {
                throw new Store.Fail(404, "not_found", "No such review");
            }
            if (!"pending".equals(r.status)) {
                throw new Store.Fail(409, "already_" + r.status, "The review is " + r.status);
            }
            if ("complete".equals(c.groups[3])) {
                try {
                    r.data = new JSONObject(c.param("data")).toString();
                } catch (JSONException e) {
                    throw new Store.Fail(400, "bad_data", "data is a JSON object");
                }
                r.status = "completed";
            } else {
                r.status = "skipped";
            }
            return new JSONObject().put("id", r.id).put("status", r.status);
        });
        on("POST", V0 + "customers/" + ID + "/monitored_geofences", c -> {
            Customer me = c.me(c.group(1));
            JSONObject report = new JSONObject();
            report.put("latitude", c.doubleParam("latitude"));
            report.put("longitude", c.doubleParam("longitude"));
            report.put("monitored_geofences_csv", c.params.get("monitored_geofences_csv"));
            report.put("reported_at", Store.formatDate(new Date()));
            s.monitoredGeofences.put(me.id, report);
            return report;
        });
        on("POST", V0 + "customers/" + ID + "/avatars", c -> {
            Customer me = c.me(c.group(1));
            String key = "avatar_" + me.id + "_" + s.randomHex(6) + ".jpg";
            s.uploads.put(key, me.id);
            JSONObject form = new JSONObject();
            form.put("url", "http://" + s.publicBase + "/uploads/avatars");
            form.put("key", key);
            form.put("AWSAccessKeyId", "stand-in");
            form.put("policy", s.randomHex(8));
            form.put("signature", s.randomHex(8));
            form.put("Secure", "true");
            form.put("acl", "public-read");
            form.put("Content-Type", c.params.containsKey("content_type") ? c.params.get("content_type") : "image/jpeg");
            return form;
        });

        // ------------------------------------------------------------ cards
        on("POST", V0 + "credit_cards", c -> {
            Customer me = c.me();
            Store.Card card = s.addCardFromCsv(me, c.params.get("tokenized_cards_csv"), "true".equals(c.params.get("is_default")));
            return s.cardJson(me, card);
        });
        on("PUT", V0 + "credit_cards/" + ID, c -> {
            Customer me = c.me();
            Store.Card card = s.card(me, c.group(1));
            if ("false".equals(c.params.get("active"))) {
                s.deactivateCard(me, card);
            }
            if ("true".equals(c.params.get("is_default"))) {
                if (!card.active) {
                    throw new Store.Fail(400, "card_inactive", "A removed card can't be the default");
                }
                me.defaultCardId = card.id;
            }
            return s.cardJson(me, card);
        });
        on("GET", V0 + "configuration", c -> new JSONObject().put("payments_systems", new JSONArray().put("balanced")));

        // ------------------------------------------------------------ restaurants, regions, geofences
        on("GET", V0 + "merchants/search", c -> {
            double latitude = c.doubleParam("latitude");
            double longitude = c.doubleParam("longitude");
            Store.Region region = s.regionAt(latitude, longitude);
            JSONArray list = new JSONArray();
            for (Store.Merchant m : s.merchantsIn(region, latitude, longitude)) {
                list.put(s.merchantJson(m, c.customer));
            }
            return regionStatus(region).put("merchants", list);
        });
        on("GET", V0 + "merchants/" + ID, c -> s.merchantJson(s.merchant(c.group(1)), c.customer));
        on("GET", V0 + "regions/status", c -> regionStatus(s.regionAt(c.doubleParam("latitude"), c.doubleParam("longitude"))));
        on("GET", V0 + "geofences/search", c -> {
            c.me();
            double latitude = c.doubleParam("latitude");
            double longitude = c.doubleParam("longitude");
            Store.Region region = s.regionAt(latitude, longitude);
            return regionStatus(region).put("geofences", s.geofences(region, latitude, longitude));
        });
        on("POST", V0 + "geofence_events", c -> {
            Customer me = c.me();
            String type = c.param("event_type");
            if (!"enter".equals(type) && !"exit".equals(type)) {
                throw new Store.Fail(400, "bad_event_type", "event_type is enter or exit");
            }
            JSONObject event = new JSONObject();
            event.put("customer_id", me.id);
            event.put("geofence_id", c.intParam("geofence_id"));
            event.put("event_type", type);
            event.put("activity_type", c.params.get("activity_type"));
            event.put("confidence", c.params.containsKey("confidence") ? c.intParam("confidence") : 0);
            event.put("created_at", Store.formatDate(new Date()));
            s.geofenceEvents.add(event);
            Store.Merchant m = s.merchants.get(event.getInt("geofence_id"));
            if ("enter".equals(type) && m != null) {
                s.push(me.id, "gfenter", "m_id", m.id, "You're at " + m.seed.getString("name") + ". Open a table from your phone.");
            }
            return event;
        });
        on("GET", V0 + "version", c -> {
            String version = null;
            for (Map.Entry<String, List<String>> header : c.exchange.getRequestHeaders().entrySet()) {
                if (header.getKey().toLowerCase().contains("version")) {
                    version = header.getValue().get(0);
                }
            }
            if (version != null && version.matches("[0-9.]+") && compareVersions(version, s.minimumVersion()) < 0) {
                throw new Store.Fail(426, "upgrade_required", "Version " + version + " is too old")
                        .with("minimum_version", s.minimumVersion());
            }
            return new JSONObject().put("minimum_version", s.minimumVersion()).put("version", version);
        });

        // ------------------------------------------------------------ tables
        on("GET", V0 + "reservations", c -> {
            Customer me = c.me();
            Store.Merchant m = s.merchant(c.intParam("merchant_id"));
            JSONArray list = new JSONArray();
            for (Store.Table t : s.tables.values()) {
                if (t.merchant == m && s.visibleTo(t, me)) {
                    list.put(s.tableJson(t, me));
                }
            }
            return list;
        });
        on("POST", V0 + "walkins", c -> {
            Customer me = c.me();
            Store.Merchant m = s.merchant(c.intParam("merchant_id"));
            if (!m.seed.optBoolean("accepts_walkins", true)) {
                throw new Store.Fail(400, "no_walkins", "This restaurant takes no walk-ins");
            }
            for (Store.Table t : s.tables.values()) {
                if (t.merchant == m && t.creatorId == me.id && Store.in(t.state, "requested", "told_server", "in_progress")) {
                    return s.tableJson(t, me);
                }
            }
            return s.tableJson(s.createTable(m, me), me);
        });
        on("POST", V0 + "reservations/" + ID, c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.member(t, me);
            return s.tableJson(t, me);
        });
        on("POST", V0 + "reservations/" + ID + "/join", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            if (Store.diner(t, me) == null) {
                Store.requireState(t, "requested", "told_server", "in_progress");
                Store.addDiner(t, me, me.id);
                t.invites.removeIf(invite -> invite.phone != null && invite.phone.equals(me.phone));
            }
            return s.tableJson(t, me);
        });
        on("POST", V0 + "reservations/" + ID + "/server_notified", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.member(t, me);
            Store.requireState(t, "requested", "told_server");
            if (t.notifiedAt == null) {
                t.notifiedAt = new Date();
            }
            t.state = "told_server";
            return s.tableJson(t, me);
        });
        on("POST", V0 + "reservations/" + ID + "/guests", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.member(t, me);
            Store.requireState(t, "requested", "told_server", "in_progress");
            int delta = c.intParam("num_guests_delta");
            if (delta == 1) {
                return s.dinerJson(t, Store.addGuest(t, me), me);
            } else if (delta == -1) {
                Store.Diner last = null;
                for (Store.Diner d : t.diners) {
                    if (d.customer == null && d.payerId == me.id) {
                        last = d;
                    }
                }
                if (last == null) {
                    throw new Store.Fail(400, "no_guest", "You have no guest at this table");
                }
                t.diners.remove(last);
                return s.tableJson(t, me);
            }
            throw new Store.Fail(400, "bad_parameter", "num_guests_delta is 1 or -1");
        });
        on("PUT", V0 + "reservations/" + ID + "/tip", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.Diner mine = Store.member(t, me);
            Store.requireState(t, Store.OPEN);
            if (mine.payerId != mine.id) {
                throw new Store.Fail(403, "paid_for", "Someone else pays for you");
            }
            Double percent = c.params.containsKey("tip_percent") ? c.doubleParam("tip_percent") : null;
            Double amount = c.params.containsKey("tip_amount") ? c.doubleParam("tip_amount") : null;
            if ((percent == null && amount == null) || (percent != null && (percent < 0 || percent > 1)) || (amount != null && amount < 0)) {
                throw new Store.Fail(400, "bad_tip", "tip_percent is a fraction from 0 to 1, tip_amount at least 0");
            }
            mine.tipPercent = percent;
            mine.tipAmount = amount;
            return s.tableJson(t, me);
        });
        on("PUT", V0 + "reservations/" + ID + "/credit_card", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.Diner mine = Store.member(t, me);
            Store.requireState(t, Store.OPEN);
            Store.Card card = s.card(me, c.intParam("credit_card_id"));
            if (!card.active) {
                throw new Store.Fail(400, "card_inactive", "This card was removed");
            }
            mine.cardId = card.id;
            return s.tableJson(t, me);
        });
        on("POST", V0 + "reservations/" + ID + "/invites", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.member(t, me);
            Store.requireState(t, "requested", "told_server", "in_progress");
            int maxFloatees = s.seedInt("max_floatees");
            boolean floats = me.floatEnabled && t.merchant.seed.optBoolean("float_enabled", false);
            boolean reachedMax = false;
            for (String raw : c.param("phone_numbers_csv").split(",")) {
                String phone = Store.normalizePhone(raw);
                if (phone.length() != 10 || phone.equals(me.phone)) {
                    continue;
                }
                Customer account = s.byPhone(phone, false);
                boolean seated = false;
                for (Store.Diner d : t.diners) {
                    seated |= d.customer != null && phone.equals(d.customer.phone);
                }
                if (seated) {
                    continue;
                }
                if (account == null && floats) {
                    int floatees = 0;
                    for (Store.Diner d : t.diners) {
                        floatees += d.customer != null && d.customer.floated && d.payerId == me.id ? 1 : 0;
                    }
                    if (floatees < maxFloatees) {
                        Customer floatee = s.byPhone(phone, true);
                        if (floatee == null) {
                            floatee = s.createCustomer("(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6), phone);
                            floatee.floated = true;
                            floatee.createdById = me.id;
                        }
                        floatee.floatMerchantId = t.merchant.id;
                        Store.addDiner(t, floatee, me.id);
                        s.send(phone, null, Store.shortName(me.name) + " covered your meal at " + t.merchant.seed.getString("name")
                                + ": https://app.linkhub.example/join/" + t.id);
                        continue;
                    }
                    reachedMax = true;
                }
                boolean invited = false;
                for (Store.Invite invite : t.invites) {
                    invited |= phone.equals(invite.phone);
                }
                if (!invited) {
                    Store.Invite invite = new Store.Invite();
                    invite.id = ++s.nextInviteId;
                    invite.inviterId = me.id;
                    invite.phone = phone;
                    invite.recipientId = account == null ? null : account.id;
                    t.invites.add(invite);
                }
                s.send(phone, null, Store.shortName(me.name) + " invited you to a table at " + t.merchant.seed.getString("name")
                        + ": https://app.linkhub.example/join/" + t.id);
            }
            return new JSONObject().put("max_floatees", maxFloatees).put("reached_max_floatees", reachedMax);
        });
        on("DELETE", V0 + "reservations/" + ID + "/invites/" + ID, c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.member(t, me);
            Store.requireState(t, "requested", "told_server", "in_progress");
            int id = c.group(2);
            Store.Diner gone = null;
            for (Store.Diner d : t.diners) {
                if (d.id == id) {
                    gone = d;
                }
            }
            if (gone == null) {
                throw new Store.Fail(404, "not_found", "No such diner at this table");
            }
            if (gone.customer == me || (t.creatorId != me.id && gone.payerId != me.id)) {
                throw new Store.Fail(403, "forbidden", "You can't remove this diner");
            }
            Store.removeDiner(t, id);
            return s.tableJson(t, me);
        });
        on("POST", V0 + "reservations/" + ID + "/cancel", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            if (t.creatorId != me.id) {
                throw new Store.Fail(403, "forbidden", "Only the table's creator cancels it");
            }
            Store.requireState(t, "requested", "told_server");
            t.state = "cancelled";
            t.cancelledAt = new Date();
            return s.tableJson(t, me);
        });
        on("POST", V0 + "reservations/" + ID + "/leave", c -> {
            Customer me = c.me();
            Store.Table t = s.table(c.group(1));
            Store.member(t, me);
            if (t.creatorId == me.id) {
                throw new Store.Fail(403, "forbidden", "The table's creator cancels instead");
            }
            Store.requireState(t, "requested", "told_server", "in_progress");
            Store.removeDiner(t, me.id);
            return new JSONObject().put("id", t.id).put("left", true);
        });

        // ------------------------------------------------------------ outside services
        on("GET", "/mailgun/address/validate", c -> new JSONObject().put("address", c.param("address"))
                .put("is_valid", Store.validEmail(c.param("address"))));
        // Unlike Amazon S3's POST upload, which checks the policy and signature against the access
        // key and by default answers 204 with no body, this route accepts any form carrying a file
        // under a key it issued, and answers 200 with XML naming only the key.
        on("POST", "/uploads/avatars", c -> {
            Map<String, Object> parts = multipart(c);
            String key = (String) parts.get("key");
            if (key == null || !s.uploads.containsKey(key) || !(parts.get("file") instanceof byte[])) {
                throw new Store.Fail(403, "bad_upload", "Unknown key or no file");
            }
            s.avatars.put(key, (byte[]) parts.get("file"));
            return new Reply("application/xml", ("<PostResponse><Key>" + key + "</Key></PostResponse>").getBytes("UTF-8"));
        });
        on("GET", "/uploads/avatars/([^/]+)", c -> {
            byte[] image = s.avatars.get(c.groups[1]);
            if (image == null) {
                throw new Store.Fail(404, "not_found", "No such avatar");
            }
            // Always served as image/jpeg, whatever Content-Type the upload form named, whereas S3
            // keeps the type given at upload.
            return new Reply("image/jpeg", image);
        });

        // ------------------------------------------------------------ stand-in's own routes
        on("GET", "/stub/codes/([^/]+)", c -> {
            String to = c.groups[1].contains("@") ? c.groups[1] : Store.normalizePhone(c.groups[1]);
            JSONObject message = s.lastSent.get(to);
            if (message == null) {
                throw new Store.Fail(404, "not_found", "No code was sent to " + to);
            }
            return message;
        });
        // What the app has reported about its device, pushes and geofences, and the pushes sent to it.
        on("GET", "/stub/records", c -> {
            JSONObject monitored = new JSONObject();
            for (Map.Entry<Integer, JSONObject> report : s.monitoredGeofences.entrySet()) {
                monitored.put(String.valueOf(report.getKey()), report.getValue());
            }
            return new JSONObject().put("devices", new JSONArray(s.devices)).put("push_events", new JSONArray(s.pushEvents))
                    .put("syn_acks", new JSONArray(s.synAcks)).put("geofence_events", new JSONArray(s.geofenceEvents))
                    .put("monitored_geofences", monitored).put("pushes", new JSONArray(s.pushes));
        });
        on("POST", "/stub/reservations/" + ID + "/state", c -> {
            Store.Table t = s.table(c.group(1));
            String state = c.param("state");
            if ("seated".equals(state)) {
                Store.requireState(t, "requested", "told_server");
                t.state = "in_progress";
                t.checkedInAt = new Date();
            } else if ("bill_submitted".equals(state)) {
                Store.requireState(t, "requested", "told_server", "in_progress");
                double amount = c.doubleParam("amount");
                double tax = c.params.containsKey("tax") ? c.doubleParam("tax") : 0;
                if (amount <= 0 || tax < 0 || tax > amount) {
                    throw new Store.Fail(400, "bad_amount", "amount must be above 0 and tax within it");
                }
                s.submitBill(t, amount, tax);
                for (Store.Diner diner : t.diners) {
                    if (diner.customer != null) {
                        s.push(diner.customer.id, "bill", "rs", t.id, "Your bill at " + t.merchant.seed.getString("name") + " is in.");
                    }
                }
            } else if ("finished".equals(state)) {
                Store.requireState(t, "bill_submitted");
                s.finish(t);
            } else {
                throw new Store.Fail(400, "bad_state", "state is seated, bill_submitted or finished");
            }
            return s.tableJson(t, s.customers.get(t.creatorId));
        });
    }

    private static JSONObject regionStatus(Store.Region region) throws JSONException {
        return new JSONObject().put("status", region != null ? "inside" : "outside").put("region_id", region != null ? region.id : -1);
    }

    /** Name, e-mail and details shared by sign-up and settle-up. */
    private static Customer signupDetails(Store s, Call c, Customer existing) throws JSONException {
        String name = c.param("name").trim();
        String email = c.param("email_address").trim();
        if (name.isEmpty()) {
            throw new Store.Fail(400, "bad_name", "A name is required");
        }
        if (!Store.validEmail(email)) {
            throw new Store.Fail(400, "bad_email", "Not an e-mail address");
        }
        if (s.byEmail(email) != null) {
            throw new Store.Fail(409, "email_taken", "This e-mail address is taken");
        }
        Customer customer = existing != null ? existing : s.createCustomer(name, null);
        customer.name = name;
        customer.email = email;
        return customer;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** Reads a multipart/form-data body: text parts as strings, file parts as bytes. */
    private static Map<String, Object> multipart(Call c) throws IOException {
        String contentType = c.exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new Store.Fail(400, "not_multipart", "A multipart form is expected");
        }
        Map<String, Object> parts = new HashMap<String, Object>();
        String body = new String(c.body, "ISO-8859-1");
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            boolean file = part.substring(0, headerEnd).contains("filename=");
            parts.put(name.group(1), file ? content.getBytes("ISO-8859-1") : new String(content.getBytes("ISO-8859-1"), "UTF-8"));
        }
        return parts;
    }
}

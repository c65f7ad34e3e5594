/*
 * Stand-in for the app's backend server, which can't be had: the in-memory state behind
 * BackendServer. Customers and their OAuth tokens, phone codes, restaurants and regions seeded from
 * seed.json, tables with diners, guests, invites, tips, cards, bills and payments, reviews, saved
 * restaurants, preferences, credits, devices, geofences and push records. Replies are computed
 * from this state and shaped as the app's JsonAdapter reads them.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    /** An error reply: the status and a JSON body {"error", "message"} plus any extra fields. */
    static final class Fail extends RuntimeException {
        final int status;
        final String error;
        final Map<String, Object> extra = new LinkedHashMap<String, Object>();

        Fail(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }

        Fail with(String name, Object value) {
            extra.put(name, value);
            return this;
        }
    }

    static final class Customer {
        int id;
        Integer userId;
        String trackingId;
        String name;
        String email;
        String phone;
        String password;
        String avatarKey;
        String promoCode;
        String referrerName;
        String signupToken;
        boolean floated;
        boolean phoneOutdated;
        boolean enabled = true;
        boolean suspended;
        boolean reviewsEnabled;
        boolean floatEnabled;
        boolean trackingBeta;
        boolean prefTracking;
        boolean prefNewRestaurants;
        boolean prefZagat;
        Integer createdById;
        Integer floatMerchantId;
        double floatAmount;
        double credit;
        double defaultTip;
        Integer defaultCardId;
        final List<Card> cards = new ArrayList<Card>();
        final Set<String> usedCodes = new HashSet<String>();
        final Map<Integer, String> saved = new LinkedHashMap<Integer, String>();
    }

    static final class Card {
        int id;
        String brand;
        String lastFour;
        int month;
        int year;
        String system;
        String token;
        boolean active = true;
    }

    static final class Region {
        int id;
        String name;
        double latitude;
        double longitude;
        double radius;
    }

    static final class Merchant {
        int id;
        int regionId;
        double latitude;
        double longitude;
        JSONObject seed;
    }

    /** A seat at a table: a customer (registered or floated) or a guest (negative id, no customer). */
    static final class Diner {
        int id;
        Customer customer;
        String guestName;
        int payerId;
        Double tipPercent;
        Double tipAmount;
        Integer cardId;
        double amount;
        double creditUsed;
    }

    static final class Invite {
        int id;
        String phone;
        int inviterId;
        Integer recipientId;
    }

    static final class Table {
        int id;
        Merchant merchant;
        int creatorId;
        String state = "requested";
        Date createdAt = new Date();
        Date notifiedAt;
        Date checkedInAt;
        Date cancelledAt;
        Date finishedAt;
        Integer billId;
        double amount;
        double tax;
        Date submittedAt;
        Date expiresAt;
        int nextGuestId = -1;
        final List<Diner> diners = new ArrayList<Diner>();
        final List<Invite> invites = new ArrayList<Invite>();
    }

    static final class Review {
        int id;
        int customerId;
        Table table;
        double paid;
        String status = "pending";
        String data;
    }

    static final String[] OPEN = {"requested", "told_server", "in_progress", "bill_submitted"};

    final String publicBase;
    boolean verbose;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject seed;
    private final JSONObject defaults;

    final Map<Integer, Customer> customers = new LinkedHashMap<Integer, Customer>();
    final Map<String, Integer> sessions = new HashMap<String, Integer>();
    final Map<String, String> secrets = new HashMap<String, String>();
    final Map<String, String> pendingCodes = new HashMap<String, String>();
    final Map<String, JSONObject> lastSent = new HashMap<String, JSONObject>();
    final Map<String, String> signupTokens = new HashMap<String, String>();
    final Map<String, Integer> emailTokens = new HashMap<String, Integer>();
    final Map<String, Double> promoCodes = new HashMap<String, Double>();
    final Map<Integer, Region> regions = new LinkedHashMap<Integer, Region>();
    final Map<Integer, Merchant> merchants = new LinkedHashMap<Integer, Merchant>();
    final Map<Integer, Table> tables = new LinkedHashMap<Integer, Table>();
    final Map<Integer, Review> reviews = new LinkedHashMap<Integer, Review>();
    final Map<String, Integer> uploads = new HashMap<String, Integer>();
    final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    final List<JSONObject> devices = new ArrayList<JSONObject>();
    final List<JSONObject> pushEvents = new ArrayList<JSONObject>();
    final List<JSONObject> synAcks = new ArrayList<JSONObject>();
    final List<JSONObject> geofenceEvents = new ArrayList<JSONObject>();
    /** The pushes the server sends; Parse, which would deliver them to the phone, can't be had. */
    final List<JSONObject> pushes = new ArrayList<JSONObject>();
    final Map<Integer, JSONObject> monitoredGeofences = new HashMap<Integer, JSONObject>();
    private int nextCustomerId = 1000;
    private int nextUserId = 500;
    private int nextCardId = 9000;
    private int nextTableId = 5000;
    int nextInviteId = 7000;
    private int nextReviewId = 3000;

    Store(JSONObject seed, String publicBase) throws JSONException {
        this.seed = seed;
        this.publicBase = publicBase;
        this.defaults = seed.getJSONObject("customer_defaults");
        JSONArray codes = seed.getJSONArray("promo_codes");
        for (int i = 0; i < codes.length(); i++) {
            promoCodes.put(codes.getJSONObject(i).getString("code").toUpperCase(), codes.getJSONObject(i).getDouble("amount"));
        }
        JSONArray regionArray = seed.getJSONArray("regions");
        for (int i = 0; i < regionArray.length(); i++) {
            JSONObject o = regionArray.getJSONObject(i);
            Region r = new Region();
            r.id = o.getInt("id");
            r.name = o.getString("name");
            r.latitude = o.getDouble("latitude");
            r.longitude = o.getDouble("longitude");
            r.radius = o.getDouble("radius_meters");
            regions.put(r.id, r);
        }
        JSONArray merchantArray = seed.getJSONArray("merchants");
        for (int i = 0; i < merchantArray.length(); i++) {
            JSONObject o = merchantArray.getJSONObject(i);
            Merchant m = new Merchant();
            m.id = o.getInt("id");
            m.regionId = o.getInt("region_id");
            m.latitude = o.getDouble("latitude");
            m.longitude = o.getDouble("longitude");
            m.seed = o;
            merchants.put(m.id, m);
        }
        JSONArray customerArray = seed.getJSONArray("customers");
        for (int i = 0; i < customerArray.length(); i++) {
            JSONObject o = customerArray.getJSONObject(i);
            Customer c = newCustomer(o.getInt("id"), o.getString("name"), text(o, "phone_number"));
            c.email = text(o, "email_address");
            c.floated = o.optBoolean("is_floated", false);
            c.phoneOutdated = o.optBoolean("phone_outdated", false);
            c.credit = o.optDouble("credit_amount", 0);
            c.createdById = o.isNull("created_by_id") ? null : o.getInt("created_by_id");
            c.floatMerchantId = o.isNull("float_merchant_id") ? null : o.getInt("float_merchant_id");
            c.floatAmount = o.optDouble("float_amount", 0);
            if (!c.floated) {
                register(c);
            }
            if (!o.isNull("key")) {
                sessions.put(o.getString("key"), c.id);
                secrets.put(o.getString("key"), o.getString("secret"));
            }
            JSONArray cards = o.optJSONArray("cards");
            for (int j = 0; cards != null && j < cards.length(); j++) {
                JSONObject k = cards.getJSONObject(j);
                addCard(c, k.getString("brand"), k.getString("last_four"), k.getInt("expiration_month"), k.getInt("expiration_year"), "seed", "seed", true);
            }
        }
    }

    // ---------------------------------------------------------------- customers and sessions

    Customer newCustomer(int id, String name, String phone) throws JSONException {
        Customer c = new Customer();
        c.id = id;
        c.name = name;
        c.phone = phone;
        c.defaultTip = defaults.getDouble("default_tip");
        c.reviewsEnabled = defaults.getBoolean("reviews_enabled");
        c.floatEnabled = defaults.getBoolean("float_enabled");
        c.trackingBeta = defaults.getBoolean("location_tracking_beta");
        c.prefTracking = defaults.getBoolean("location_tracking_enabled");
        c.prefNewRestaurants = defaults.getBoolean("notify_new_restaurants");
        c.prefZagat = defaults.getBoolean("zagat_email_opt_in");
        customers.put(c.id, c);
        return c;
    }

    /** Makes a customer a registered account: a user id, a tracking id and an own promo code. */
    void register(Customer c) {
        c.floated = false;
        c.userId = ++nextUserId;
        c.trackingId = "trk-" + c.id;
        c.promoCode = (c.name.replaceAll("[^A-Za-z]", "").toUpperCase() + "XXXX").substring(0, 4) + c.id;
    }

    Customer createCustomer(String name, String phone) throws JSONException {
        return newCustomer(++nextCustomerId, name, phone);
    }

    Customer byPhone(String phone, boolean floated) {
        for (Customer c : customers.values()) {
            if (phone != null && phone.equals(c.phone) && c.floated == floated) {
                return c;
            }
        }
        return null;
    }

    Customer byEmail(String email) {
        for (Customer c : customers.values()) {
            if (email != null && !c.floated && email.equalsIgnoreCase(c.email)) {
                return c;
            }
        }
        return null;
    }

    /** Issues a new OAuth token pair for the customer and returns {"key", "secret"}. */
    JSONObject login(Customer c) throws JSONException {
        String key = randomHex(16);
        String secret = randomHex(16);
        sessions.put(key, c.id);
        secrets.put(key, secret);
        JSONObject o = new JSONObject();
        o.put("key", key);
        o.put("secret", secret);
        return o;
    }

    Customer customerForToken(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : customers.get(id);
    }

    static String normalizePhone(String raw) {
        String digits = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        return digits;
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    static String firstName(String name) {
        String trimmed = name.trim();
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    static String shortName(String name) {
        String trimmed = name.trim();
        int space = trimmed.lastIndexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, trimmed.indexOf(' ')) + " " + trimmed.charAt(space + 1) + ".";
    }

    static String maskEmail(String email) {
        int at = email.indexOf('@');
        return email.charAt(0) + "***" + email.substring(at);
    }

    String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    /** Sends a text or e-mail; one with a code is kept as the phone or mailbox would show it. */
    void send(String to, String code, String text) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("to", to);
        message.put("code", code);
        message.put("text", text);
        message.put("sent_at", formatDate(new Date()));
        if (code != null) {
            lastSent.put(to, message);
        }
        if (verbose) {
            System.out.println("[backend] to " + to + ": " + text);
        }
    }

    // ---------------------------------------------------------------- cards

    Card addCard(Customer c, String brand, String lastFour, int month, int year, String system, String token, boolean makeDefault) {
        Card card = new Card();
        card.id = ++nextCardId;
        card.brand = brand;
        card.lastFour = lastFour;
        card.month = month;
        card.year = year;
        card.system = system;
        card.token = token;
        c.cards.add(card);
        if (makeDefault || c.defaultCardId == null) {
            c.defaultCardId = card.id;
        }
        return card;
    }

    /**
     * Reads tokenized_cards_csv ("system,token[,system,token]") and makes one card from it. Only
     * the card-tokenizing stand-in's tokens are taken: btok_<brand>_<last4>_<MM>_<YYYY>_<random>.
     */
    Card addCardFromCsv(Customer c, String csv, boolean makeDefault) {
        if (csv == null || csv.isEmpty()) {
            throw new Fail(400, "missing_card", "tokenized_cards_csv is required");
        }
        String[] parts = csv.split(",");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if ("balanced".equals(parts[i].trim())) {
                String token = parts[i + 1].trim();
                String[] fields = token.split("_");
                int n = fields.length;
                if (!fields[0].equals("btok") || n < 6 || !fields[n - 4].matches("[0-9]{4}")
                        || !fields[n - 3].matches("[0-9]{1,2}") || !fields[n - 2].matches("[0-9]{4}")) {
                    break;
                }
                StringBuilder brand = new StringBuilder();
                for (int j = 1; j < n - 4; j++) {
                    brand.append(j > 1 ? " " : "").append(fields[j]);
                }
                int month = Integer.parseInt(fields[n - 3]);
                if (month < 1 || month > 12) {
                    break;
                }
                for (Card existing : c.cards) {
                    if (token.equals(existing.token) && existing.active) {
                        return existing;
                    }
                }
                return addCard(c, brandName(brand.toString()), fields[n - 4], month, Integer.parseInt(fields[n - 2]), "balanced", token, makeDefault);
            }
        }
        throw new Fail(402, "card_declined", "No card token this server takes");
    }

    static String brandName(String raw) {
        String plain = raw.toLowerCase().replaceAll("[^a-z]", "");
        if (plain.equals("visa")) return "Visa";
        if (plain.equals("mastercard")) return "MasterCard";
        if (plain.equals("amex") || plain.equals("americanexpress")) return "American Express";
        if (plain.equals("discover")) return "Discover";
        return raw;
    }

    Card card(Customer c, int id) {
        for (Card card : c.cards) {
            if (card.id == id) {
                return card;
            }
        }
        throw new Fail(404, "not_found", "No such card");
    }

    Card defaultCard(Customer c) {
        return c.defaultCardId == null ? null : card(c, c.defaultCardId);
    }

    void deactivateCard(Customer c, Card card) {
        card.active = false;
        if (c.defaultCardId != null && c.defaultCardId == card.id) {
            c.defaultCardId = null;
            for (Card other : c.cards) {
                if (other.active) {
                    c.defaultCardId = other.id;
                }
            }
        }
    }

    // ---------------------------------------------------------------- regions and merchants

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    Region regionAt(double latitude, double longitude) {
        for (Region r : regions.values()) {
            if (distance(latitude, longitude, r.latitude, r.longitude) <= r.radius) {
                return r;
            }
        }
        return null;
    }

    List<Merchant> merchantsIn(Region region, final double latitude, final double longitude) {
        List<Merchant> result = new ArrayList<Merchant>();
        for (Merchant m : merchants.values()) {
            if (region != null && m.regionId == region.id && m.seed.optBoolean("active", true)) {
                result.add(m);
            }
        }
        result.sort((a, b) -> Double.compare(distance(latitude, longitude, a.latitude, a.longitude),
                distance(latitude, longitude, b.latitude, b.longitude)));
        return result;
    }

    Merchant merchant(int id) {
        Merchant m = merchants.get(id);
        if (m == null) {
            throw new Fail(404, "not_found", "No such merchant");
        }
        return m;
    }

    // ---------------------------------------------------------------- tables

    Table table(int id) {
        Table t = tables.get(id);
        if (t == null) {
            throw new Fail(404, "not_found", "No such reservation");
        }
        return t;
    }

    static boolean in(String state, String... states) {
        for (String s : states) {
            if (s.equals(state)) {
                return true;
            }
        }
        return false;
    }

    static void requireState(Table t, String... states) {
        if (!in(t.state, states)) {
            throw new Fail(409, "wrong_state", "The reservation is " + t.state);
        }
    }

    static Diner diner(Table t, Customer c) {
        for (Diner d : t.diners) {
            if (d.customer == c) {
                return d;
            }
        }
        return null;
    }

    static Diner member(Table t, Customer c) {
        Diner d = diner(t, c);
        if (d == null) {
            throw new Fail(403, "not_a_member", "You are not at this table");
        }
        return d;
    }

    Table createTable(Merchant m, Customer creator) {
        Table t = new Table();
        t.id = ++nextTableId;
        t.merchant = m;
        t.creatorId = creator.id;
        addDiner(t, creator, creator.id);
        tables.put(t.id, t);
        return t;
    }

    static Diner addDiner(Table t, Customer c, int payerId) {
        Diner d = new Diner();
        d.id = c.id;
        d.customer = c;
        d.payerId = payerId;
        t.diners.add(d);
        return d;
    }

    static Diner addGuest(Table t, Customer payer) {
        Diner d = new Diner();
        d.id = t.nextGuestId--;
        d.guestName = firstName(payer.name) + "'s Guest";
        d.payerId = payer.id;
        t.diners.add(d);
        return d;
    }

    /** Removes a diner and everyone that diner pays for. */
    static void removeDiner(Table t, int id) {
        List<Diner> gone = new ArrayList<Diner>();
        for (Diner d : t.diners) {
            if (d.id == id || (d.payerId == id && d.id != d.payerId)) {
                gone.add(d);
            }
        }
        t.diners.removeAll(gone);
    }

    static int seatsPaidBy(Table t, int payerId) {
        int seats = 0;
        for (Diner d : t.diners) {
            if (d.payerId == payerId) {
                seats++;
            }
        }
        return seats;
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static double tipOf(Diner payer) {
        if (payer.tipPercent != null) {
            return round(payer.amount * payer.tipPercent);
        }
        if (payer.tipAmount != null) {
            return payer.tipAmount;
        }
        return round(payer.amount * payer.customer.defaultTip);
    }

    /** The restaurant submits the bill: each payer's share covers the seats that payer pays for. */
    void submitBill(Table t, double amount, double tax) throws JSONException {
        t.billId = t.id;
        t.amount = round(amount);
        t.tax = round(tax);
        t.submittedAt = new Date();
        t.expiresAt = new Date(t.submittedAt.getTime() + 1000L * seed.getInt("bill_close_seconds"));
        t.state = "bill_submitted";
        double seat = amount / t.diners.size();
        for (Diner d : t.diners) {
            if (d.customer != null && d.payerId == d.id) {
                d.amount = round(seat * seatsPaidBy(t, d.id));
            }
        }
        for (Diner d : t.diners) {
            if (d.customer != null && d.customer.floated && d.payerId != d.id) {
                d.customer.floatAmount = round(d.customer.floatAmount + seat);
                d.customer.floatMerchantId = t.merchant.id;
            }
        }
    }

    /** The restaurant closes the table: credits are spent and each paying customer gets a review. */
    void finish(Table t) {
        t.state = "finished";
        t.finishedAt = new Date();
        for (Diner d : t.diners) {
            if (d.customer != null && d.payerId == d.id) {
                double total = d.amount + tipOf(d);
                d.creditUsed = round(Math.min(d.customer.credit, total));
                d.customer.credit = round(d.customer.credit - d.creditUsed);
                if (!d.customer.floated) {
                    Review r = new Review();
                    r.id = ++nextReviewId;
                    r.customerId = d.customer.id;
                    r.table = t;
                    r.paid = round(total);
                    reviews.put(r.id, r);
                }
            }
        }
    }

    boolean visibleTo(Table t, Customer viewer) throws JSONException {
        if (in(t.state, OPEN)) {
            return true;
        }
        return "finished".equals(t.state) && diner(t, viewer) != null
                && new Date().getTime() - t.finishedAt.getTime() < 3600000L * seed.getInt("finished_visible_hours");
    }

    // ---------------------------------------------------------------- JSON

    static String text(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    String avatarUrl(Customer c) {
        return c.avatarKey == null ? null : "http://" + publicBase + "/uploads/avatars/" + c.avatarKey;
    }

    JSONObject cardJson(Customer owner, Card card) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", card.id);
        o.put("name", owner.name);
        o.put("brand", card.brand);
        o.put("last_four", card.lastFour);
        o.put("expiration_month", card.month);
        o.put("expiration_year", card.year);
        o.put("active", card.active);
        o.put("virtual_card_source", "none");
        return o;
    }

    /** The own, full customer: GET users, apply_credit and preferences replies. */
    JSONObject fullCustomer(Customer c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("name", c.name);
        o.put("avatar_url", avatarUrl(c));
        o.put("email_address", c.email);
        o.put("phone_number", c.phone);
        o.put("credit_amount", c.credit);
        o.put("referrer_name", c.referrerName);
        o.put("default_tip", c.defaultTip);
        o.put("enabled", c.enabled);
        o.put("suspended", c.suspended);
        o.put("reviews_enabled", c.reviewsEnabled);
        o.put("promo_code", c.promoCode);
        JSONArray cards = new JSONArray();
        for (Card card : c.cards) {
            if (card.active) {
                cards.put(cardJson(c, card));
            }
        }
        o.put("credit_cards", cards);
        if (defaultCard(c) != null) {
            o.put("default_credit_card", cardJson(c, defaultCard(c)));
        }
        o.put("location_tracking_beta", c.trackingBeta);
        JSONObject preferences = new JSONObject();
        preferences.put("location_tracking_enabled", c.prefTracking);
        preferences.put("notify_new_restaurants", c.prefNewRestaurants);
        preferences.put("zagat_email_opt_in", c.prefZagat);
        o.put("preferences", preferences);
        o.put("created_by_id", c.createdById);
        o.put("float_enabled", c.floatEnabled);
        o.put("is_floated", c.floated);
        o.put("can_remove", false);
        o.put("trackable", true);
        if (c.promoCode != null) {
            String url = publicBase + "/r/" + c.promoCode;
            JSONObject template = seed.getJSONObject("offer");
            JSONObject offer = new JSONObject();
            for (java.util.Iterator<String> keys = template.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = template.get(key);
                offer.put(key, value instanceof String ? ((String) value).replace("{promo_code}", c.promoCode)
                        .replace("{name}", firstName(c.name)) : value);
            }
            o.put("current_offer", offer);
            o.put("referral_url", url);
        }
        return o;
    }

    JSONObject embeddedCustomer(Customer c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("name", c.name);
        o.put("avatar_url", avatarUrl(c));
        o.put("is_floated", c.floated);
        o.put("float_enabled", c.floatEnabled);
        return o;
    }

    JSONObject dinerJson(Table t, Diner d, Customer viewer) throws JSONException {
        JSONObject o;
        if (d.customer != null) {
            o = embeddedCustomer(d.customer);
        } else {
            o = new JSONObject();
            o.put("id", d.id);
            o.put("name", d.guestName);
        }
        if (d.payerId != d.id) {
            o.put("created_by_id", d.payerId);
        }
        o.put("can_remove", d.customer != viewer && (t.creatorId == viewer.id || d.payerId == viewer.id));
        return o;
    }

    JSONObject merchantJson(Merchant m, Customer viewer) throws JSONException {
        JSONObject s = m.seed;
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("name", s.getString("name"));
        o.put("address", text(s, "address"));
        o.put("phone_number", text(s, "phone_number"));
        o.put("latitude", m.latitude);
        o.put("longitude", m.longitude);
        o.put("accepts_walkins", s.optBoolean("accepts_walkins", true));
        o.put("options", new JSONObject());
        o.put("active", s.optBoolean("active", true));
        o.put("demo", false);
        o.put("saved", viewer != null && viewer.saved.containsKey(m.id));
        o.put("is_new", s.optBoolean("is_new", false));
        o.put("float_enabled", s.optBoolean("float_enabled", false));
        o.put("short_blurb", text(s, "short_blurb"));
        o.put("service_charge_message", text(s, "service_charge_message"));
        JSONArray categories = new JSONArray();
        categories.put(new JSONObject().put("type", "food").put("name", s.getString("food")));
        categories.put(new JSONObject().put("type", "style").put("name", s.getString("style")));
        o.put("categories", categories);
        JSONArray metadata = new JSONArray();
        metadata.put(new JSONObject().put("key", "hours").put("value", s.getJSONArray("hours").toString()));
        metadata.put(new JSONObject().put("key", "price").put("value", String.valueOf(s.getInt("price"))));
        metadata.put(new JSONObject().put("key", "phone_number").put("value", s.getString("phone_number")));
        o.put("metadata", metadata);
        return o;
    }

    JSONObject tableJson(Table t, Customer viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", t.id);
        Diner creator = null;
        for (Diner d : t.diners) {
            if (d.id == t.creatorId) {
                creator = d;
            }
        }
        o.put("created_by", creator != null ? dinerJson(t, creator, viewer) : embeddedCustomer(customers.get(t.creatorId)));
        JSONArray diners = new JSONArray();
        for (Diner d : t.diners) {
            diners.put(dinerJson(t, d, viewer));
        }
        o.put("customers", diners);
        o.put("party_size", t.diners.size());
        o.put("state", t.state);
        o.put("created_at", formatDate(t.createdAt));
        o.put("server_notified_at", formatDate(t.notifiedAt));
        o.put("checked_in_at", formatDate(t.checkedInAt));
        o.put("cancelled_at", formatDate(t.cancelledAt));
        o.put("merchant", merchantJson(t.merchant, viewer));
        o.put("service_charge", t.merchant.seed.optBoolean("service_charge", false));
        JSONArray invites = new JSONArray();
        for (Invite i : t.invites) {
            JSONObject invite = new JSONObject();
            invite.put("id", i.id);
            invite.put("recipient_phone_number", i.phone);
            if (i.recipientId != null) {
                invite.put("recipient", embeddedCustomer(customers.get(i.recipientId)));
            }
            invites.put(invite);
        }
        o.put("pending_invites", invites);
        JSONObject bill = new JSONObject();
        double tips = 0;
        for (Diner d : t.diners) {
            if (d.customer != null && d.payerId == d.id) {
                tips += tipOf(d);
            }
        }
        bill.put("id", t.billId);
        bill.put("amount", t.amount);
        bill.put("tax_amount", t.tax);
        bill.put("meal_amount", round(t.amount - t.tax));
        bill.put("tip", round(tips));
        bill.put("submitted_at", formatDate(t.submittedAt));
        bill.put("expires_at", formatDate(t.expiresAt));
        if ("bill_submitted".equals(t.state)) {
            bill.put("seconds_to_close", Math.max(0, (t.expiresAt.getTime() - System.currentTimeMillis()) / 1000.0));
        }
        Diner mine = diner(t, viewer);
        if (mine != null && mine.payerId == mine.id) {
            JSONObject payment = new JSONObject();
            payment.put("id", t.id * 100 + t.diners.indexOf(mine));
            payment.put("amount", mine.amount);
            payment.put("credit_amount", mine.creditUsed);
            if (mine.tipPercent != null || mine.tipAmount == null) {
                payment.put("tip_percent", mine.tipPercent != null ? mine.tipPercent : viewer.defaultTip);
            }
            payment.put("tip_amount", tipOf(mine));
            Card card = mine.cardId != null && card(viewer, mine.cardId).active ? card(viewer, mine.cardId) : defaultCard(viewer);
            if (card != null) {
                payment.put("credit_card", cardJson(viewer, card));
            }
            bill.put("payment", payment);
        }
        o.put("bill", bill);
        return o;
    }

    JSONObject userJson(Customer c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.userId);
        o.put("tracking_id", c.trackingId);
        o.put("email_address", c.email);
        o.put("name", c.name);
        o.put("customer", fullCustomer(c));
        JSONArray list = new JSONArray();
        for (Table t : tables.values()) {
            if (diner(t, c) != null && visibleTo(t, c)) {
                list.put(tableJson(t, c));
            }
        }
        o.put("reservations", list);
        return o;
    }

    JSONObject reviewJson(Review r, Customer viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", r.id);
        o.put("merchant", merchantJson(r.table.merchant, viewer));
        o.put("paid_amount", r.paid);
        o.put("party_size", r.table.diners.size());
        o.put("meal_date", formatDate(r.table.createdAt));
        o.put("can_skip", true);
        o.put("show_email_opt_in", viewer.reviewsEnabled && !viewer.prefZagat);
        o.put("zagat_category", r.table.merchant.seed.optString("zagat_category", "restaurant"));
        return o;
    }

    JSONArray geofences(Region region, double latitude, double longitude) throws JSONException {
        JSONArray list = new JSONArray();
        if (region != null) {
            for (Merchant m : merchantsIn(region, latitude, longitude)) {
                JSONObject o = new JSONObject();
                o.put("id", m.id);
                o.put("latitude", m.latitude);
                o.put("longitude", m.longitude);
                o.put("radius", seed.getDouble("geofence_radius_meters"));
                o.put("notify_on_enter", true);
                o.put("notify_on_exit", false);
                o.put("refresh_on_enter", false);
                o.put("refresh_on_exit", false);
                list.put(o);
            }
        } else {
            for (Region r : regions.values()) {
                JSONObject o = new JSONObject();
                o.put("latitude", r.latitude);
                o.put("longitude", r.longitude);
                o.put("radius", r.radius);
                o.put("refresh_on_enter", true);
                o.put("refresh_on_exit", false);
                o.put("notify_on_enter", false);
                o.put("notify_on_exit", false);
                list.put(o);
            }
        }
        return list;
    }

    /** Sends a customer a push: its data, as the app reads it from com.parse.Data. */
    void push(int customerId, String function, String key, int id, String alert) throws JSONException {
        pushes.add(new JSONObject().put("push_id", pushes.size() + 1).put("customer_id", customerId)
                .put("fn", function).put(key, id).put("alert", alert));
    }

    String minimumVersion() throws JSONException {
        return seed.getString("min_app_version");
    }

    double seedDouble(String key) throws JSONException {
        return seed.getDouble(key);
    }

    int seedInt(String key) throws JSONException {
        return seed.getInt(key);
    }
}

/*
 * Stand-in for the app's backend (see DeliveryServer): its in-memory state and the seed it starts with.
 * Two cities, four branches (three in city 1: one offline, one with a discount, one zone it does not serve),
 * foods in two categories per branch (one inactive, one discounted), delivery zones with prices, comments,
 * banners of each key, events, help topics, gift codes, supports, and three members: one with history,
 * one blocked, one whose sign-up is not confirmed.
 */
package me.ralrarex.server;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class City {
        int id;
        String title;
    }

    static final class Zone {
        int id, cityId;
        String name;
        double lat, lng;
    }

    /** What a branch charges for a zone. A negative price means the branch does not deliver there. */
    static final class ZonePrice {
        int price, allowFrom, gift;
        String description;
    }

    static final class Category {
        int id;
        String title, logo;
    }

    static final class Food {
        int id, branchId, price, discount;
        String title, description, fullDescription, thumbnail, fullImage;
        int[] categories;
        boolean active = true, special;
    }

    static final class Comment {
        String user, text;
        LocalDateTime at;
        int quality, delivery, pack;

        double rate() {
            return (quality + delivery + pack) / 3.0;
        }
    }

    static final class Discount {
        int percentBranch, percentApp, allowFrom, max;
    }

    static final class Branch {
        int id, cityId, tax, priceMin;
        String title, lat, lng, address, details, serviceTime, deliveryTime, mealTitle, mealIcon, meal, image;
        boolean active = true;
        final List<Category> categories = new ArrayList<>();
        final List<Discount> discounts = new ArrayList<>();
        final Map<Integer, ZonePrice> zones = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
        final List<String[]> foodCategories = new ArrayList<>();
        final List<String[]> gallery = new ArrayList<>();
    }

    static final class Txn {
        int amount;
        String reason;
        LocalDateTime at = LocalDateTime.now();
    }

    static final class User {
        int id, credit;
        String name, mobile, telephone = "";
        boolean confirmed, blocked;
        final List<Txn> txns = new ArrayList<>();
        final Set<Integer> favorites = new LinkedHashSet<>();
        final Set<Integer> seenEvents = new LinkedHashSet<>();
    }

    static final class Address {
        int id, userId, zoneId;
        String text;
    }

    static final class Line {
        Food food;
        int count;
    }

    /** Step -1 = waiting for the bank (hidden); see API.md for the others. */
    static final class Order {
        int id, userId, branchId, addressId, step, real, discount, tax, delivery, payable, creditUse, bank;
        String comment = "", cancelReason = "", sentTime = "";
        LocalDateTime at = LocalDateTime.now();
        final List<Line> lines = new ArrayList<>();
        boolean rated;
    }

    static final class Device {
        int userId;
        String token, version, name;
    }

    static final class Event {
        int id;
        String title, date, thumb, page;
    }

    static final class Banner {
        int ky, branchId;
        String title, pic, page;
        int[] branchList = {};
    }

    static final class GiftCode {
        String code;
        int percent, price, allowFrom, max;
    }

    final List<City> cities = new ArrayList<>();
    final Map<Integer, Zone> zones = new LinkedHashMap<>();
    final Map<Integer, Branch> branches = new LinkedHashMap<>();
    final Map<Integer, Food> foods = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Address> addresses = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final List<Banner> banners = new ArrayList<>();
    final List<String[]> supports = new ArrayList<>();
    final List<String[]> help = new ArrayList<>();
    final Map<String, GiftCode> giftCodes = new LinkedHashMap<>();
    /** Pages the data links to: key -> {title, text}. */
    final Map<String, String[]> pages = new LinkedHashMap<>();
    int nextUser = 1, nextAddress = 1, nextOrder = 1001;
    int appVersion = 75, minAppVersion = 0, referralCredit = 5000, feedbackCredit = 2000;

    Store() {
        city(1, "Tehran");
        city(2, "Karaj");
        zone(1, 1, "Center", 35.6892, 51.3890);
        zone(2, 1, "North", 35.7800, 51.4200);
        zone(3, 1, "West", 35.7000, 51.2500);
        zone(4, 2, "Downtown", 35.8400, 50.9400);

        Branch b = branch(1, 1, "Pizza Roma", "35.6900", "51.3900", 9, 50000);
        category(b, 1, "Pizza");
        category(b, 2, "Fast food");
        price(b, 1, 5000, 150000, 0);
        price(b, 2, 8000, -1, -1);
        price(b, 3, 10000, 200000, 5000);
        b.foodCategories.add(new String[]{"11", "Pizzas"});
        b.foodCategories.add(new String[]{"12", "Drinks"});
        food(101, b, "Margherita", 120000, 0, 11);
        food(102, b, "Pepperoni", 150000, 10, 11).special = true;
        food(103, b, "Cola", 20000, 0, 12).thumbnail = "images/foods/default.png";
        food(104, b, "Seasonal pizza", 170000, 0, 11).active = false;
        comment(b, "Sara", "Hot and tasty", 5, 4, 5, 3);
        comment(b, "Reza", "A bit late", 4, 2, 4, 1);
        b.gallery.add(new String[]{"Dining room", "images/gallery/1-1.png"});
        b.gallery.add(new String[]{"Oven", "images/gallery/1-2.png"});

        b = branch(2, 1, "Kebab House", "35.7010", "51.4010", 9, 80000);
        category(b, 3, "Iranian");
        price(b, 1, 6000, -1, -1);
        price(b, 2, 9000, 250000, 0);
        price(b, 3, -1, -1, -1);
        Discount d = new Discount();
        d.percentBranch = 10;
        d.allowFrom = 100000;
        d.max = 30000;
        b.discounts.add(d);
        b.foodCategories.add(new String[]{"21", "Kebabs"});
        b.foodCategories.add(new String[]{"22", "Sides"});
        food(201, b, "Koobideh", 140000, 0, 21);
        food(202, b, "Joojeh", 160000, 15, 21);
        food(203, b, "Salad", 30000, 0, 22).fullImage = "images/foods/foods_default.png";
        food(204, b, "Yogurt", 15000, 0, 22).active = false;
        comment(b, "Mina", "Great kebab", 5, 5, 4, 2);
        b.gallery.add(new String[]{"Grill", "images/gallery/2-1.png"});

        b = branch(3, 1, "Burger Stop", "35.7500", "51.4100", 9, 60000);
        b.active = false;
        category(b, 2, "Fast food");
        price(b, 1, 7000, -1, -1);
        price(b, 2, 7000, -1, -1);
        price(b, 3, 7000, -1, -1);
        b.foodCategories.add(new String[]{"31", "Burgers"});
        b.foodCategories.add(new String[]{"32", "Fries"});
        food(301, b, "Cheeseburger", 110000, 0, 31);
        food(302, b, "Fries", 40000, 0, 32);

        b = branch(4, 2, "Karaj Grill", ".", ".", 9, 50000);
        category(b, 3, "Iranian");
        price(b, 4, 5000, -1, -1);
        b.foodCategories.add(new String[]{"41", "Grill"});
        b.foodCategories.add(new String[]{"42", "Drinks"});
        food(401, b, "Barg", 220000, 0, 41);
        food(402, b, "Doogh", 18000, 0, 42);

        User u = user("Ali Test", "09120000001", true);
        u.telephone = "02100000001";
        txn(u, 60000, "Account top-up");
        u.favorites.add(101);
        Address a = address(u, 1, "No. 1, Main street, Center");
        Order o = order(u, 1, a.id, 105, food(101), 1, food(103), 2);
        o.at = LocalDateTime.now().minusDays(3);
        o.creditUse = 10000;
        txn(u, -o.creditUse, "Order " + o.id);
        u.txns.get(0).at = o.at.minusDays(1);
        u.txns.get(1).at = o.at;
        o = order(u, 2, a.id, 103, food(201), 1, null, 0);
        o.cancelReason = "Out of ingredients";
        o.at = LocalDateTime.now().minusDays(1);
        user("Blocked Test", "09120000002", true).blocked = true;
        user("New Test", "09120000003", false);

        event(1, "Weekend offer", "images/events/1.png", "event-1");
        event(2, "New branches", "images/events/2.png", "event-2");
        banner(1, "Weekly campaign", "campaign", 0);
        banner(2, "Pizza Roma", "", 1);
        banner(3, "Free delivery", "", 0).branchList = new int[]{1, 2};
        banner(4, "Invite friends", "", 0);
        banner(5, "Our blog", "blog", 0);
        supports.add(new String[]{"Support chat", "images/support/1.png", "support"});
        supports.add(new String[]{"Complaints", "images/support/2.png", "complaints"});
        help.add(new String[]{"How to order", "help-order"});
        help.add(new String[]{"Paying online", "help-payment"});
        help.add(new String[]{"Wallet credit", "help-credit"});
        gift("OFF20", 20, 0, 100000, 30000);
        gift("CASH10000", 0, 10000, 50000, 0);
        page("about", "About us", "We bring food from the best branches of your city to your door.");
        page("laws", "Laws and terms", "Orders are prepared by the branches; payment is made online or from your credit.");
        page("campaign", "Weekly campaign", "Discounts at selected branches all week.");
        page("blog", "Blog", "News and recipes.");
        page("event-1", "Weekend offer", "Free delivery on weekend orders.");
        page("event-2", "New branches", "Karaj Grill joined us.");
        page("support", "Support chat", "Write to us any time.");
        page("complaints", "Complaints", "Tell us what went wrong.");
        page("sponsor", "Sponsor", "Our sponsor.");
        page("gif", "Order progress", "Your order is on its way.");
        page("help-order", "How to order", "Pick a branch, add foods, choose an address and pay.");
        page("help-payment", "Paying online", "Choose a bank gateway; you return to the app after paying.");
        page("help-credit", "Wallet credit", "Top up your credit and pay orders with it.");
    }

    // ---- lookups -----------------------------------------------------------------------------

    User userByMobile(String mobile) {
        for (User u : users.values())
            if (u.mobile.equals(mobile)) return u;
        return null;
    }

    Food food(int id) {
        return foods.get(id);
    }

    int activeOrders(int userId, int branchId) {
        int n = 0;
        for (Order o : orders.values())
            if (o.userId == userId && (branchId == 0 || o.branchId == branchId)
                    && (o.step == 0 || o.step == 100 || o.step == 101 || o.step == 102 || o.step == 104))
                n++;
        return n;
    }

    void txn(User u, int amount, String reason) {
        u.credit += amount;
        Txn t = new Txn();
        t.amount = amount;
        t.reason = reason;
        u.txns.add(t);
    }

    User user(String name, String mobile, boolean confirmed) {
        User u = new User();
        u.id = nextUser++;
        u.name = name;
        u.mobile = mobile;
        u.confirmed = confirmed;
        users.put(u.id, u);
        return u;
    }

    Address address(User u, int zoneId, String text) {
        Address a = new Address();
        a.id = nextAddress++;
        a.userId = u.id;
        a.zoneId = zoneId;
        a.text = text;
        addresses.put(a.id, a);
        return a;
    }

    // ---- seed helpers ------------------------------------------------------------------------

    private void city(int id, String title) {
        City c = new City();
        c.id = id;
        c.title = title;
        cities.add(c);
    }

    private void zone(int id, int cityId, String name, double lat, double lng) {
        Zone z = new Zone();
        z.id = id;
        z.cityId = cityId;
        z.name = name;
        z.lat = lat;
        z.lng = lng;
        zones.put(id, z);
    }

    private Branch branch(int id, int cityId, String title, String lat, String lng, int tax, int priceMin) {
        Branch b = new Branch();
        b.id = id;
        b.cityId = cityId;
        b.title = title;
        b.lat = lat;
        b.lng = lng;
        b.tax = tax;
        b.priceMin = priceMin;
        b.address = "Street " + id + ", " + (cityId == 1 ? "Tehran" : "Karaj");
        b.details = title + " serves fresh food every day.";
        b.serviceTime = "11:00 - 23:00";
        b.deliveryTime = "45 minutes";
        b.mealTitle = "Lunch";
        b.mealIcon = "a";
        b.meal = "11:00 - 16:00";
        b.image = "images/branches/" + id + ".png";
        branches.put(id, b);
        return b;
    }

    private void category(Branch b, int id, String title) {
        Category c = new Category();
        c.id = id;
        c.title = title;
        c.logo = "images/categories/" + id + ".png";
        b.categories.add(c);
    }

    private void price(Branch b, int zoneId, int price, int allowFrom, int gift) {
        ZonePrice p = new ZonePrice();
        p.price = price;
        p.allowFrom = allowFrom;
        p.gift = gift;
        p.description = price < 0 ? "Not served" : gift < 0 ? ""
                : DeliveryServer.money(gift) + " toman for orders above " + DeliveryServer.money(allowFrom) + " toman";
        b.zones.put(zoneId, p);
    }

    private Food food(int id, Branch b, String title, int price, int discount, int category) {
        Food f = new Food();
        f.id = id;
        f.branchId = b.id;
        f.title = title;
        f.price = price;
        f.discount = discount;
        f.categories = new int[]{category};
        f.description = title + " of " + b.title;
        f.fullDescription = f.description + ", made to order.";
        f.thumbnail = "images/foods/" + id + ".png";
        f.fullImage = "images/foods/full-" + id + ".png";
        foods.put(id, f);
        return f;
    }

    private void comment(Branch b, String user, String text, int quality, int delivery, int pack, int daysAgo) {
        Comment c = new Comment();
        c.user = user;
        c.text = text;
        c.quality = quality;
        c.delivery = delivery;
        c.pack = pack;
        c.at = LocalDateTime.now().minusDays(daysAgo);
        b.comments.add(c);
    }

    private Order order(User u, int branchId, int addressId, int step, Food f1, int c1, Food f2, int c2) {
        Order o = new Order();
        o.id = nextOrder++;
        o.userId = u.id;
        o.branchId = branchId;
        o.addressId = addressId;
        o.step = step;
        for (int i = 0; i < 2; i++) {
            Food f = i == 0 ? f1 : f2;
            if (f == null) continue;
            Line l = new Line();
            l.food = f;
            l.count = i == 0 ? c1 : c2;
            o.lines.add(l);
        }
        Branch b = branches.get(branchId);
        DeliveryServer.price(o, b, b.zones.get(addresses.get(addressId).zoneId), null);
        orders.put(o.id, o);
        return o;
    }

    private void event(int id, String title, String thumb, String page) {
        Event e = new Event();
        e.id = id;
        e.title = title;
        e.date = LocalDateTime.now().minusDays(id).toLocalDate().toString();
        e.thumb = thumb;
        e.page = page;
        events.add(e);
    }

    private Banner banner(int ky, String title, String page, int branchId) {
        Banner b = new Banner();
        b.ky = ky;
        b.title = title;
        b.page = page;
        b.branchId = branchId;
        b.pic = "images/banners/" + ky + ".png";
        banners.add(b);
        return b;
    }

    private void gift(String code, int percent, int price, int allowFrom, int max) {
        GiftCode g = new GiftCode();
        g.code = code;
        g.percent = percent;
        g.price = price;
        g.allowFrom = allowFrom;
        g.max = max;
        giftCodes.put(code, g);
    }

    private void page(String key, String title, String text) {
        pages.put(key, new String[]{title, text});
    }
}

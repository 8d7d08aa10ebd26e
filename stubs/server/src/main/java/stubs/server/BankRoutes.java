// Part of the stand-in for the app's server (stubs/server): bank cards, withdrawals, points and fund records (seed key "bank").
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cards per user (status 1 under review, 2 failed, 3 passed; a new card starts under review). Balances are the user's
 * own fields (overMoney, integral, integralA, integralB), so user info shows the same figures. Withdrawals
 * (integral/toBank) and conversions (integral/toBalance) change them and add records the lists show.
 */
final class BankRoutes {
    /** The app sends the branch as "[province Province, ]city City, branch Branch" (its str_province/str_city/str_branch_bank). */
    private static final Pattern ADDRESS = Pattern.compile("^(?:(.*?) Province, )?(.*?) City, (.*?)(?: Branch)?$");

    private BankRoutes() {
    }

    static void register(StubServer s) {
        JsonObject seed = s.store.seed.has("bank") ? s.store.seed.getAsJsonObject("bank") : new JsonObject();
        List<JsonObject> cards = rows(seed, "cards");
        List<JsonObject> points = rows(seed, "integralRecords");
        List<JsonObject> funds = rows(seed, "transactions");
        List<JsonObject> conversions = rows(seed, "conversions");
        JsonObject daily = seed.has("dailyEnjoy") ? seed.getAsJsonObject("dailyEnjoy") : new JsonObject();

        s.route("/app-web/bankard/list", c -> {
            JsonArray out = new JsonArray();
            for (JsonObject card : mine(cards, c.user())) out.add(card);
            return out;
        });
        s.route("/app-web/bankard/checkDetail", c -> card(cards, c, c.num("bankcardId")));
        s.route("/app-web/bankard/add", c -> {
            JsonObject card = new JsonObject();
            card.addProperty("id", c.store.nextId());
            card.addProperty("userId", id(c.user()));
            card.addProperty("status", "1");
            fill(card, c);
            cards.add(card);
            return null;
        });
        s.route("/app-web/bankard/update", c -> {
            JsonObject card = card(cards, c, c.num("id"));
            fill(card, c);
            return null;
        });
        s.route("/app-web/bankard/delete", c -> {
            cards.remove(card(cards, c, c.num("id")));
            return null;
        });
        s.route("/app-web/integral/toBank", c -> {
            JsonObject user = c.user();
            JsonObject card = card(cards, c, c.num("bankId"));
            double money = c.dbl("money");
            double balance = user.get("overMoney").getAsDouble();
            if (!"3".equals(card.get("status").getAsString())) throw new ApiError("10002", "the bank card has not passed review");
            if (money < 100 || money > 50000) throw new ApiError("10002", "the amount must be from 100 to 50000");
            if (money > balance) throw new ApiError("10002", "balance not enough");
            user.addProperty("overMoney", money(balance - money));
            funds.add(fund(c, user, "4", money));
            return null;
        });
        s.route("/app-web/integral/toBalance", c -> {
            JsonObject user = c.user();
            double amount = c.dbl("integral");
            double integral = user.get("integral").getAsDouble();
            if (amount <= 0 || amount % 100 != 0) throw new ApiError("10002", "enjoy points convert in whole hundreds");
            if (amount > integral) throw new ApiError("10002", "not enough enjoy points");
            user.addProperty("integral", plain(integral - amount));
            user.addProperty("overMoney", money(user.get("overMoney").getAsDouble() + amount));
            funds.add(fund(c, user, "2", amount));
            JsonObject row = new JsonObject();
            row.addProperty("id", c.store.nextId());
            row.addProperty("userId", id(user));
            row.addProperty("date", LocalDate.now().toString());
            row.addProperty("integralValue", plain(amount));
            conversions.add(row);
            JsonObject out = new JsonObject();
            out.addProperty("convertAmout", amount);
            return out;
        });
        s.route("/app-web/integralRecord/list", c -> {
            JsonObject user = c.user();
            JsonObject out = new JsonObject();
            out.addProperty("integralA", user.get("integralA").getAsDouble());
            out.addProperty("integralB", user.get("integralB").getAsDouble());
            out.add("data", c.page(newestFirst(mine(points, user), "createTime")));
            return out;
        });
        s.route("/app-web/transactionRecord/list", c -> c.page(newestFirst(mine(funds, c.user()), "createTime")));
        s.route("/app-web/integralDetail/detail", c -> {
            JsonObject user = c.user();
            String month = c.str("conditionDate");
            List<JsonObject> list = new ArrayList<>();
            if (c.num("searchType") == 2) {
                for (JsonObject row : newestFirst(mine(conversions, user), "date")) {
                    if (row.get("date").getAsString().startsWith(month)) list.add(row);
                }
            } else if (daily.has(String.valueOf(id(user)))) {
                // Daily enjoy points: the user's daily figure for every day of the month up to today, newest first.
                String value = daily.get(String.valueOf(id(user))).getAsString();
                LocalDate day = lastDay(month);
                for (; day != null && day.toString().startsWith(month); day = day.minusDays(1)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", day.getDayOfMonth());
                    row.addProperty("userId", id(user));
                    row.addProperty("date", day.toString());
                    row.addProperty("integralValue", value);
                    row.addProperty("conditionDate", month);
                    list.add(row);
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("code", "10000");
            out.addProperty("msg", "success");
            out.add("data", c.page(list));
            return out;
        });
    }

    private static List<JsonObject> rows(JsonObject seed, String key) {
        List<JsonObject> list = new CopyOnWriteArrayList<>();
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) list.add(e.getAsJsonObject().deepCopy());
        }
        return list;
    }

    private static int id(JsonObject user) {
        return user.get("userId").getAsInt();
    }

    private static List<JsonObject> mine(List<JsonObject> rows, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows) if (row.get("userId").getAsInt() == id(user)) out.add(row);
        return out;
    }

    private static JsonObject card(List<JsonObject> cards, Call c, int id) {
        for (JsonObject card : mine(cards, c.user())) if (card.get("id").getAsInt() == id) return card;
        throw new ApiError("10002", "no such bank card");
    }

    /** Takes the fields of add/update; the assembled branch is kept as province, city and bare branch. */
    private static void fill(JsonObject card, Call c) {
        if (c.str("cardNo").isEmpty() || c.str("accountName").isEmpty()) throw new ApiError("10002", "card number and account name are required");
        for (String key : new String[]{"cardNo", "banks", "phone", "accountName"}) card.addProperty(key, c.str(key));
        Matcher m = ADDRESS.matcher(c.str("branch"));
        boolean split = m.matches();
        card.addProperty("province", split && m.group(1) != null ? m.group(1) : "");
        card.addProperty("city", split ? m.group(2) : "");
        card.addProperty("branch", split ? m.group(3) : c.str("branch"));
    }

    private static JsonObject fund(Call c, JsonObject user, String sourceType, double money) {
        JsonObject row = new JsonObject();
        row.addProperty("id", c.store.nextId());
        row.addProperty("userId", id(user));
        row.addProperty("createTime", String.valueOf(System.currentTimeMillis() / 1000));
        row.addProperty("sourceType", sourceType);
        row.addProperty("transactionMoney", money);
        return row;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> rows, String key) {
        rows.sort(Comparator.comparing((JsonObject r) -> r.get(key).getAsString().length())
                .thenComparing(r -> r.get(key).getAsString()).reversed());
        return rows;
    }

    /** The last day of "yyyy-MM" that is not after today; null for a future or malformed month. */
    private static LocalDate lastDay(String month) {
        try {
            LocalDate end = YearMonth.parse(month).atEndOfMonth();
            LocalDate today = LocalDate.now();
            return end.isAfter(today) ? (end.withDayOfMonth(1).isAfter(today) ? null : today) : end;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String plain(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }
}

/*
 * Keeps the logged-in user's data in preferences through PrefsUtil. saveUserInfo, markLoggedIn,
 * setExpiry and setToken write it, the is-methods read flags back, and clearUser removes the
 * session keys. A JSON list keeps recently used phone numbers. Sign-in and sign-off are also
 * reported to MobclickAgent. User codes carry a one-letter type prefix, B for business and M
 * otherwise; parseUserId strips it and formatCode adds M back.
 */
package com.elmevan.exsd.common.util;

import android.content.Context;

import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class UserSession {

    private static UserSession instance;

    private UserSession() {
    }

    /**
     * Created on the first call, with no locking.
     */
    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * Drops a one-character prefix when the lowercased id starts with "b" or "m", so "M123" becomes 123.
     * Any other id goes whole to StringUtil.toInt. rawUserId must be non-null.
     */
    public int parseUserId(String rawUserId) {
        String lower = rawUserId.toLowerCase();
        int userId;
        if (lower.startsWith("b") || lower.startsWith("m")) {
            String numPart = rawUserId.substring(1);
            userId = StringUtil.toInt(numPart);
        } else {
            userId = StringUtil.toInt(rawUserId);
        }
        return userId;
    }

    /**
     * Always uses the M prefix: 123 gives "M123", which parseUserId turns back into 123.
     */
    public String formatCode(int userId) {
        return "M" + userId;
    }

    public String typeCode(boolean business) {
        return business ? "B" : "M";
    }

    /**
     * Reads userCode back from preferences, so saveUserInfo must run first for the sign-in to
     * carry the code.
     */
    public void markLoggedIn(Context context) {
        PrefsUtil.put(context, "isLogin", true);
        MobclickAgent.onProfileSignIn(PrefsUtil.getString(context, "userCode"));
    }

    /**
     * Milliseconds since the epoch, compared with the current time by isSessionValid.
     */
    public void setExpiry(Context context, long expiryMillis) {
        PrefsUtil.put(context, "expiry", expiryMillis);
    }

    public void saveUserInfo(Context context, UserInfoVo vo) {
        PrefsUtil.put(context, "id", vo.getId());
        PrefsUtil.put(context, "userId", vo.getUserId());
        PrefsUtil.put(context, "integral", vo.getIntegral());
        PrefsUtil.put(context, "integralA", vo.getIntegralA());
        PrefsUtil.put(context, "integralB", vo.getIntegralB());
        PrefsUtil.put(context, "overMoney", vo.getOverMoney());
        PrefsUtil.put(context, "freezeMoney", vo.getFreezeMoney());
        PrefsUtil.put(context, "userCode", vo.getUserCode());
        PrefsUtil.put(context, "userName", vo.getUserName());
        PrefsUtil.put(context, "realName", vo.getRealName());
        PrefsUtil.put(context, "shopsStatus", vo.getShopsStatus());
        PrefsUtil.put(context, "userLev", vo.getUserLev());
        PrefsUtil.put(context, "isRealName", vo.getIsRealName());
        PrefsUtil.put(context, "userTypeId", vo.getUserTypeId());
        PrefsUtil.put(context, "logoImg", vo.getLogoImg());
        PrefsUtil.put(context, "phone", vo.getPhone());
        PrefsUtil.put(context, "sex", vo.getSex());
        PrefsUtil.put(context, "birthday", vo.getBrithday());
        PrefsUtil.put(context, "email", vo.getEmail());
        // Must stay after the userCode put above, because isBusinessUser reads the code just
        // stored.
        PrefsUtil.put(context, "isBusinessMode", isBusinessUser(context));
    }

    /**
     * Keeps the list most-recent-first with no repeats. With [A, B], adding B gives [B, A], and
     * then adding C gives [C, B, A].
     */
    public void addHistoryPhone(Context context, String phone) {
        List<String> phones = getHistoryPhones(context);
        if (phones == null) {
            phones = new ArrayList<>();
        }
        phones.remove(phone);
        phones.add(0, phone);
        PrefsUtil.put(context, "historyPhones", new Gson().toJson(phones));
    }

    public void setAutoLogin(Context context, boolean autoLogin) {
        PrefsUtil.put(context, "autoLogin", autoLogin);
    }

    /**
     * Removes the profile keys, isLogin and expiry. token, historyPhones and autoLogin are left in
     * place.
     */
    public void clearUser(Context context) {
        PrefsUtil.remove(context, "isLogin");
        PrefsUtil.remove(context, "id");
        PrefsUtil.remove(context, "userId");
        PrefsUtil.remove(context, "integral");
        PrefsUtil.remove(context, "integralA");
        PrefsUtil.remove(context, "integralB");
        PrefsUtil.remove(context, "overMoney");
        PrefsUtil.remove(context, "freezeMoney");
        PrefsUtil.remove(context, "userCode");
        PrefsUtil.remove(context, "userName");
        PrefsUtil.remove(context, "realName");
        PrefsUtil.remove(context, "shopsStatus");
        PrefsUtil.remove(context, "userLev");
        PrefsUtil.remove(context, "isRealName");
        PrefsUtil.remove(context, "userTypeId");
        PrefsUtil.remove(context, "logoImg");
        PrefsUtil.remove(context, "phone");
        PrefsUtil.remove(context, "sex");
        PrefsUtil.remove(context, "birthday");
        PrefsUtil.remove(context, "email");
        PrefsUtil.remove(context, "isBusinessMode");
        PrefsUtil.remove(context, "expiry");
        MobclickAgent.onProfileSignOff();
    }

    public void setToken(Context context, String token) {
        PrefsUtil.put(context, "token", token);
    }

    /**
     * The head of the history list is the most recently added phone. An empty or unreadable list
     * gives "".
     */
    public String getLastPhone(Context context) {
        List<String> phones = getHistoryPhones(context);
        if ((phones != null) && (phones.size() > 0)) {
            return StringUtil.toStr(phones.get(0));
        }
        return "";
    }

    /**
     * Decoded as a raw ArrayList. The result can be null when nothing parseable is stored, which
     * both callers above check.
     */
    public List<String> getHistoryPhones(Context context) {
        String json = StringUtil.toStr(PrefsUtil.getString(context, "historyPhones"));
        return JsonUtil.getInstance().fromJson(json, ArrayList.class);
    }

    public String getToken(Context context) {
        return PrefsUtil.getString(context, "token");
    }

    /**
     * Valid only while the stored expiry is strictly later than now.
     */
    public boolean isSessionValid(Context context) {
        long expiry = PrefsUtil.getLong(context, "expiry");
        return expiry > System.currentTimeMillis();
    }

    public boolean isBusinessUser(Context context) {
        String code = PrefsUtil.getString(context, "userCode");
        // The check ignores case: "b12" and "B12" count as business, anything else does not. A
        // null code would throw here.
        String prefix = code.toUpperCase().startsWith("B") ? "B" : "M";
        return "B".equals(prefix);
    }

    /**
     * userLev is compared as the string "2".
     */
    public boolean isLevelTwo(Context context) {
        String lev = PrefsUtil.getString(context, "userLev");
        return "2".equals(lev);
    }

    public boolean isBusinessMode(Context context) {
        return PrefsUtil.getBoolean(context, "isBusinessMode");
    }

    /**
     * Only shop status 2 counts as open.
     */
    public boolean isShopOpen(Context context) {
        int status = PrefsUtil.getInt(context, "shopsStatus");
        return status == 2;
    }
}

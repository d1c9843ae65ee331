// Stands in for the app's REST API and content host: the accounts, sessions, purchases, subscriptions and notification tokens, kept in memory.
package com.cyrelor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The server's accounts, seeded from data/users.json and grown by sign-up. An account holds the
 * md5 password hash the app sends, its purchases (ids of works and series) and its subscriptions.
 * Sign-in and sign-up open a session whose token the app sends back as "Bearer" authorization.
 * An e-mail in one of the development domains marks a development account.
 */
final class Accounts {

    static final class Account {
        final String id;
        final String name;
        final String email;
        final String passwordHash;
        final List<String> purchases = new ArrayList<>();
        /** Each one: the subscription offer's id, whether it is valid, its store platform. */
        final List<JsonObject> subscriptions = new ArrayList<>();

        Account(String id, String name, String email, String passwordHash) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.passwordHash = passwordHash;
        }
    }

    /** UserSubscription's GOOGLE platform, the store of this app. */
    private static final int PLATFORM_GOOGLE = 2;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<String> developmentDomains = new ArrayList<>();
    private final List<JsonObject> registrations = new ArrayList<>();

    Accounts(JsonArray users, JsonArray domains) {
        for (String domain : Catalogue.ids(domains)) {
            developmentDomains.add(domain.toLowerCase(Locale.ROOT));
        }
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            Account account = new Account(Catalogue.string(user, "id"), Catalogue.string(user, "name"),
                    Catalogue.string(user, "email"), md5(Catalogue.string(user, "password")));
            account.purchases.addAll(Arrays.asList(Catalogue.ids(user.getAsJsonArray("purchases"))));
            JsonArray subscriptions = user.getAsJsonArray("subscriptions");
            if (subscriptions != null) {
                for (JsonElement subscription : subscriptions) {
                    account.subscriptions.add(subscription.getAsJsonObject());
                }
            }
            accounts.put(key(account.email), account);
        }
    }

    synchronized Account find(String email) {
        return email == null ? null : accounts.get(key(email));
    }

    /**
     * Adds an account, or returns null when the e-mail is taken.
     */
    synchronized Account signUp(String email, String passwordHash, String name) {
        if (accounts.containsKey(key(email))) {
            return null;
        }
        Account account = new Account("user_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                name, email.trim(), passwordHash);
        accounts.put(key(email), account);
        return account;
    }

    /**
     * A new session for the account: its token.
     */
    synchronized String openSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    /**
     * The account of an "Authorization: Bearer token" header, or null.
     */
    synchronized Account session(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return sessions.get(authorization.substring("Bearer ".length()).trim());
    }

    boolean isDevelopment(Account account) {
        if (account == null) {
            return false;
        }
        String email = account.email.toLowerCase(Locale.ROOT);
        for (String domain : developmentDomains) {
            if (email.endsWith("@" + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The account as the app's User model, with the session token.
     */
    JsonObject user(Account account, String token) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("email", account.email);
        user.addProperty("token", token);
        user.addProperty("development", isDevelopment(account));
        return user;
    }

    /**
     * The account's subscriptions as the app's UserSubscription list, each named after its
     * offer in the catalogue.
     */
    synchronized JsonArray subscriptions(Account account, Catalogue catalogue) {
        JsonArray out = new JsonArray();
        if (account == null) {
            return out;
        }
        for (JsonObject subscription : account.subscriptions) {
            String offerId = Catalogue.string(subscription, "subscription");
            JsonObject offer = catalogue.offer(offerId);
            if (offer == null) {
                continue;
            }
            JsonObject out1 = new JsonObject();
            out1.addProperty("sku", Catalogue.string(offer, "subscriptionSku"));
            out1.addProperty("name", Catalogue.string(offer, "name"));
            out1.addProperty("isValid", Catalogue.bool(subscription, "valid", true));
            out1.addProperty("subscription", offerId);
            out1.addProperty("id", account.id + ":" + offerId);
            out1.addProperty("platform", subscription.has("platform")
                    ? subscription.get("platform").getAsInt() : PLATFORM_GOOGLE);
            out.add(out1);
        }
        return out;
    }

    synchronized List<String> purchases(Account account) {
        return new ArrayList<>(account.purchases);
    }

    /**
     * Keeps a push notification token with the fields it came with and the signed-in account.
     */
    synchronized void registerToken(String token, String language, String shelf, String timezone, Account account) {
        JsonObject registration = new JsonObject();
        registration.addProperty("token", token);
        registration.addProperty("language", language);
        registration.addProperty("shelf", shelf);
        registration.addProperty("timezone", timezone);
        registration.addProperty("user", account == null ? null : account.id);
        registrations.add(registration);
    }

    /**
     * The tokens registered, one a registration, oldest first.
     */
    synchronized List<String> notificationTokens() {
        List<String> tokens = new ArrayList<>();
        for (JsonObject registration : registrations) {
            tokens.add(Catalogue.string(registration, "token"));
        }
        return tokens;
    }

    /**
     * The md5 hash of a password as the app's StringUtils.md5 gives it: lower-case hex.
     */
    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}

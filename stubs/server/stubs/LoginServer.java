/*
 * Stands in for the sign-in / OAuth server (login_url, DebugSettings.loginUrl): task/login/* and
 * the account tasks (PasswordUpdateTask, EmailUpdateTask, EmailSubscriptionUpdateTask,
 * DeleteUserAccountTask, ProfileUpdateShieldTask). Passwords are checked against data/users.json
 * and accounts made here; the tokens it hands out are what the API stand-ins accept as
 * oauth_token / access_token / Authorization: Bearer.
 *
 * POST   oauth/access_token client_id client_secret, and grant_type=password username password
 *        | provider=okta okta_email password | provider=facebook|gplus access_token | code
 *        -> {access_token, expires_in, token_type, user_id}
 *        errors (SignInFragment reads error/error_reason, JoinFragment error[0]), 400 as OAuth's
 *        invalid_grant: {error [msg], error_reason not_authenticated|user_not_found|invalid_request};
 *        401 invalid_client. (Under the JVM a 401 to a request with a body loses its body.)
 *        A provider token can't be checked here: it is taken as the provider account's id.
 * GET    oauth/authorize redirect_uri -> the sign-in form (HTML); POST it username password -> 302 to
 *        redirect_uri?code=, else the form again with the error (login/YPLoginActivity's WebView);
 *        auth_method=register: the sign-up form, POST user_name username password makes the account
 *        (a taken or bad e-mail, a password under 6: the form again) and redirects the same way
 * GET    me.json access_token -> {id, email, user_name}; 401
 * POST   users user[first_name] user[last_name] user[email] user[new_password]
 *        user[new_password_confirmation] user[zip_code] -> 201 {user, access_token, expires_in};
 *        422 {email [msg]} taken / bad address, 422 {message} bad password
 * POST   forgot_password email -> {message}; 400 unknown address
 * PUT    update_password (Bearer) old_password new_password new_password_confirmation -> profile;
 *        400 {message "Unauthorized ..."} wrong old password, 422 {message} bad new one
 * PUT    update_email (Bearer) old_email new_email -> profile; 422 {message}
 * PUT    update_email_subscriptions (Bearer) pref[...] -> {email_subscription {newsletters 0|1, ...}}
 * PUT    users (Bearer) user fields -> profile
 * POST   send_confirmation_email (Bearer) -> {message}
 * DELETE self_delete_user (Bearer) -> {message};  DELETE invalidate access_token -> {message}
 * POST   auth/gplus/disconnect -> {message}
 * GET    submit_location client_id format [location] access_token | vid signature (LocationTracker)
 *        -> {status "ok", location}; 401 invalid_client or an unknown token, 400 a visitor
 *        without vid or signature
 * GET    get_frequent_location client_id uid signature -> {locations [{location, count}]}, most
 *        sent first; 400 without uid or signature
 * GET    promos/referral_code (Bearer) promo_id -> {referral_code}: the school's promo code and the
 *        member's id (GetPromoReferralCodeTask); 404 not a member of that school
 */
package stubs;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

final class LoginServer {
    private LoginServer() {
    }

    private static Store store() {
        return StubServer.store;
    }

    static void handle(StubServer.Req r) throws IOException {
        switch (r.path) {
            case "oauth/access_token" -> token(r);
            case "oauth/authorize" -> authorize(r);
            case "me.json" -> {
                Map<String, Object> me = r.requireUser();
                if (me != null) r.json(Json.of("id", String.valueOf(me.get("id")), "email", me.get("email"), "user_name", me.get("display_name")));
            }
            case "users" -> {
                if (r.method.equals("POST")) signUp(r);
                else updateProfile(r);
            }
            case "forgot_password" -> forgot(r);
            case "update_password" -> password(r);
            case "update_email" -> email(r);
            case "update_email_subscriptions" -> subscriptions(r);
            case "send_confirmation_email" -> {
                if (r.requireUser() != null) r.json(Json.of("message", "Confirmation e-mail sent."));
            }
            case "self_delete_user" -> {
                Map<String, Object> me = r.requireUser();
                if (me == null) return;
                store().removeUser(me);
                r.json(Json.of("message", "Account deleted."));
            }
            case "invalidate" -> {
                store().revoke(r.token());
                r.json(Json.of("message", "Signed out."));
            }
            case "auth/gplus/disconnect" -> r.json(Json.of("message", "Disconnected."));
            case "submit_location" -> submitLocation(r);
            case "get_frequent_location" -> frequentLocation(r);
            case "promos/referral_code" -> referralCode(r);
            default -> r.error(404, "not_found", "No such login resource: " + r.path);
        }
    }

    private static void referralCode(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        for (Object o : me.get("promos") == null ? List.of() : Json.arr(me.get("promos"))) {
            Map<String, Object> promo = Json.obj(o);
            if (String.valueOf(promo.get("id")).equals(r.param("promo_id"))) {
                r.json(Json.of("referral_code", promo.get("code") + "-" + me.get("id")));
                return;
            }
        }
        r.error(404, "not_found", "Not a member of school " + r.param("promo_id"));
    }

    private static void submitLocation(StubServer.Req r) throws IOException {
        if (r.param("client_id", "").isEmpty()) {
            r.error(401, "invalid_client", "Unknown client.");
            return;
        }
        String owner;
        if (r.token() != null) {
            Map<String, Object> me = r.requireUser();
            if (me == null) return;
            owner = String.valueOf(me.get("id"));
        } else {
            owner = r.param("vid");
            if (owner == null || r.param("signature", "").isEmpty()) {
                r.error(400, "invalid_request", "vid and signature are required");
                return;
            }
        }
        String location = r.param("location");
        if (location != null) store().trackedLocations.computeIfAbsent(owner, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(location);
        r.json(Json.of("status", "ok", "location", location));
    }

    private static void frequentLocation(StubServer.Req r) throws IOException {
        String uid = r.param("uid");
        if (uid == null || r.param("signature", "").isEmpty()) {
            r.error(400, "invalid_request", "uid and signature are required");
            return;
        }
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (String place : store().trackedLocations.getOrDefault(uid, List.of())) counts.merge(place, 1, Integer::sum);
        List<Object> out = new java.util.ArrayList<>();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> out.add(Json.of("location", e.getKey(), "count", e.getValue())));
        r.json(Json.of("locations", out));
    }

    private static Map<String, Object> grant(Map<String, Object> user) {
        return Json.of("access_token", store().issueToken(user), "expires_in", Store.TOKEN_SECONDS, "token_type", "bearer", "user_id", user.get("id"));
    }

    /**
     * The web sign-in page login/YPLoginActivity's WebView opens: a form that posts back here; with a
     * right password it goes on to redirect_uri?code=, the code a token the code grant takes. With
     * auth_method=register (its Sign up button) the form makes the account first, refusing a taken e-mail.
     */
    private static void authorize(StubServer.Req r) throws IOException {
        String redirect = r.param("redirect_uri", "").replace("\"", "&quot;"), error = "", email = r.param("username", "").trim(), password = r.param("password", "");
        boolean register = "register".equals(r.param("auth_method"));
        if (r.method.equals("POST")) {
            Map<String, Object> u;
            synchronized (store()) {
                u = store().userByEmail(email);
                if (register) {
                    String name = r.param("user_name", "").trim();
                    u = u != null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6 ? null
                            : store().addUser(Json.of("email", email, "password", password, "first_name", name, "last_name", "", "display_name", name,
                            "verified", false, "first_time_login", true, "created_at", ZonedDateTime.now().format(Listings.IMAGE_TIME)));
                }
            }
            if (u != null && u.get("password").equals(password)) {
                r.ex.getResponseHeaders().set("Location", redirect + "?code=" + store().issueToken(u));
                r.send(302, "text/html", new byte[0]);
                return;
            }
            error = register ? "<p>That e-mail address is taken or not valid, or the password is under 6 characters.</p>"
                    : "<p>The e-mail address or password is incorrect.</p>";
        }
        String page = "<html><body>" + error + "<form method=\"post\" action=\"authorize\"><input type=\"hidden\" name=\"redirect_uri\" value=\""
                + redirect + "\">" + (register ? "<input type=\"hidden\" name=\"auth_method\" value=\"register\"><input name=\"user_name\">" : "")
                + "<input name=\"username\"><input type=\"password\" name=\"password\"><input type=\"submit\" value=\"" + (register ? "Sign up" : "Sign in")
                + "\"></form></body></html>";
        r.send(200, "text/html; charset=utf-8", page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static void token(StubServer.Req r) throws IOException {
        if (r.param("client_id", "").isEmpty() || r.param("client_secret", "").isEmpty()) {
            r.error(401, "invalid_client", "Unknown client.");
            return;
        }
        String provider = r.param("provider", "");
        if (provider.equals("facebook") || provider.equals("gplus")) {
            String subject = r.param("access_token", "");
            if (subject.isEmpty()) {
                r.error(400, "invalid_request", "access_token is required");
                return;
            }
            Map<String, Object> u;
            synchronized (store()) {
                u = null;
                for (Map<String, Object> x : store().users) if ((provider + ":" + subject).equals(x.get("provider_uid"))) u = x;
                if (u == null) {
                    u = store().addUser(Json.of("provider_uid", provider + ":" + subject, "email", subject + "@" + provider + ".invalid",
                            "first_name", provider.equals("facebook") ? "Facebook" : "Google", "last_name", "User", "autogenerated_email", true,
                            "verified", true, "created_at", ZonedDateTime.now().format(Listings.IMAGE_TIME), "first_time_login", true));
                }
            }
            r.json(grant(u));
            return;
        }
        if (r.param("code") != null && r.param("password") == null) {
            // An authorization code from the web sign-in is the token of an earlier sign-in.
            Map<String, Object> u = store().userForToken(r.param("code"));
            if (u == null) r.error(400, "not_authenticated", "The sign-in code is not valid.");
            else r.json(grant(u));
            return;
        }
        String email = provider.equals("okta") ? r.param("okta_email") : r.param("username");
        String password = r.param("password");
        if (email == null || email.isBlank() || password == null || password.isEmpty()) {
            r.error(400, "invalid_request", "Please enter your e-mail address and password.");
            return;
        }
        Map<String, Object> u = store().userByEmail(email);
        if (u == null) {
            r.error(400, "user_not_found", "We don't have an account for " + email.trim() + ".");
        } else if (!password.equals(u.get("password"))) {
            r.error(400, "not_authenticated", "The e-mail address or password is incorrect.");
        } else {
            r.json(grant(u));
        }
    }

    private static void signUp(StubServer.Req r) throws IOException {
        String email = r.param("user[email]", "").trim();
        String password = r.param("user[new_password]", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            r.json(422, Json.of("email", List.of("is not a valid e-mail address"), "message", "Please enter a valid e-mail address."));
            return;
        }
        if (!password.equals(r.param("user[new_password_confirmation]", ""))) {
            r.json(422, Json.of("message", "The passwords don't match."));
            return;
        }
        if (password.length() < 6) {
            r.json(422, Json.of("message", "The password must be at least 6 characters."));
            return;
        }
        Map<String, Object> u;
        synchronized (store()) {
            if (store().userByEmail(email) != null) {
                r.json(422, Json.of("email", List.of("has already been taken"), "message", "An account already exists for " + email + "."));
                return;
            }
            String first = r.param("user[first_name]", ""), last = r.param("user[last_name]", "");
            u = store().addUser(Json.of("email", email, "password", password, "first_name", first, "last_name", last,
                    "display_name", last.isEmpty() ? first : first + " " + last.charAt(0) + ".", "zip_code", r.param("user[zip_code]", ""),
                    "verified", false, "first_time_login", true, "created_at", ZonedDateTime.now().format(Listings.IMAGE_TIME),
                    "email_opt_in", "true".equals(r.param("email_opt_in"))));
        }
        Map<String, Object> out = UserApi.profileJson(u, true);
        out.putAll(grant(u));
        r.json(201, out);
    }

    private static void forgot(StubServer.Req r) throws IOException {
        if (store().userByEmail(r.param("email")) == null) {
            r.error(400, "user_not_found", "We don't have an account for that e-mail address.");
        } else {
            r.json(Json.of("message", "We sent you an e-mail with a link to reset your password."));
        }
    }

    private static void password(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        String next = r.param("new_password", "");
        if (!r.param("old_password", "").equals(me.get("password"))) {
            r.json(400, Json.of("message", "Unauthorized: the current password is incorrect."));
        } else if (next.length() < 6 || !next.equals(r.param("new_password_confirmation"))) {
            r.json(422, Json.of("message", "The new password must be at least 6 characters and match its confirmation."));
        } else {
            me.put("password", next);
            r.json(UserApi.profileJson(me, true));
        }
    }

    private static void email(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        String next = r.param("new_email", "").trim();
        synchronized (store()) {
            if (!r.param("old_email", "").trim().equalsIgnoreCase((String) me.get("email"))) {
                r.json(422, Json.of("message", "The current e-mail address doesn't match your account."));
            } else if (!next.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                r.json(422, Json.of("message", "Please enter a valid e-mail address."));
            } else if (store().userByEmail(next) != null && store().userByEmail(next) != me) {
                r.json(422, Json.of("message", "That e-mail address is already in use."));
            } else {
                me.put("email", next);
                me.put("verified", false);
                r.json(UserApi.profileJson(me, true));
            }
        }
    }

    private static void subscriptions(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        Map<String, Object> subs = me.get("email_subscription") == null ? Json.of("newsletters", 0, "feedback", 0, "activity_updates", 0, "write_a_review", 0)
                : Json.obj(me.get("email_subscription"));
        r.params.forEach((k, v) -> {
            if (k.startsWith("pref[") && k.endsWith("]")) subs.put(k.substring(5, k.length() - 1), "true".equals(v.get(v.size() - 1)) ? 1 : 0);
        });
        me.put("email_subscription", subs);
        r.json(Json.of("email_subscription", subs));
    }

    private static void updateProfile(StubServer.Req r) throws IOException {
        Map<String, Object> me = r.requireUser();
        if (me == null) return;
        for (String k : new String[] {"first_name", "last_name", "display_name", "zip_code", "city", "state", "phone_number"}) {
            String v = r.param(k, r.param("user[" + k + "]"));
            if (v != null) me.put(k, v.trim());
        }
        r.json(UserApi.profileJson(me, true));
    }
}

// Stand-in for the account (sign-in) server.
package stubs;

import static stubs.SdkServer.empty;
import static stubs.SdkServer.error;
import static stubs.SdkServer.ok;
import static stubs.SdkServer.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the account (sign-in) server, which is not rebuilt: OAuth token grants
 * (oauth2/access_token) and the account calls (account/...), with users, tokens and app codes kept
 * in memory. The client secret comes encrypted and is only checked to be there. Error codes are
 * those the login screens map: 201005 bad name, 201008 bad e-mail, 201009 bad or wrong password,
 * 201010 name taken, 201011 e-mail taken, 201015 name and e-mail do not match, 202011 no such
 * user, 100011 the token is no user's; 100026 an unknown token or app code, 100001 a bad request.
 */
final class AccountStandIn implements SdkServer.Service {

    /** Token lifetime in seconds. */
    private static final int LIFETIME = 7200;

    private static final class User {
        final String uuid;
        final String email;
        String password;

        User(String uuid, String password, String email) {
            this.uuid = uuid;
            this.password = password;
            this.email = email;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    /** Token to its user's name; "" for an anonymous token. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> appCodes = new HashSet<>();
    private int serial;

    @Override
    public String answer(String path, Map<String, String> p) {
        switch (path) {
        case "/oauth2/access_token":
            return grant(p);
        case "/account/app_auth":
            // Any non-empty key and secret get a code here, so a wrong secret still leads on to
            // sign-on. An app authentication server would compare them with the registered app.
            if (empty(p.get("appKey")) || empty(p.get("appSecret"))) {
                return error("100001", "app key and secret are needed");
            }
            String code = "code" + (++serial);
            appCodes.add(code);
            return ok(tags("code", code));
        case "/account/register":
            return register(p);
        case "/account/signon":
            if (!appCodes.contains(p.get("appCode"))) {
                return error("100026", "app code not valid");
            }
            String refused = checkPassword(p.get("loginName"), p.get("password"));
            return refused != null ? refused : signon(p.get("loginName"));
        case "/account/refresh_token":
            String owner = tokens.get(p.get("accessToken"));
            if (empty(owner)) {
                return error("100026", "token not valid");
            }
            tokens.remove(p.get("accessToken"));
            return signon(owner);
        default:
            return withToken(path, p);
        }
    }

    /** The calls that need a token, anonymous or a user's. */
    private String withToken(String path, Map<String, String> p) {
        String owner = tokens.get(p.get("accessToken"));
        if (owner == null) {
            return error("100026", "token not valid");
        }
        User user = users.get(p.get("loginName"));
        switch (path) {
        case "/account/validate_username":
            return user != null ? error("201010", "user name is taken") : ok("");
        case "/account/validate_email":
            return emailTaken(p.get("email")) ? error("201011", "e-mail is registered") : ok("");
        case "/account/find_password":
            if (user == null) {
                return error("202011", "user does not exist");
            }
            return user.email.equalsIgnoreCase(String.valueOf(p.get("email"))) ? ok("")
                    : error("201015", "user name and e-mail do not match");
        case "/account/modify_password":
            if (owner.isEmpty()) {
                return error("100011", "not a user's token");
            }
            user = users.get(owner);
            if (!user.password.equals(p.get("oldPwd"))) {
                return error("201009", "old password is wrong");
            }
            if (empty(p.get("newPwd"))) {
                return error("201009", "new password is empty");
            }
            user.password = p.get("newPwd");
            return ok("");
        default:
            return error("100001", "no such call: " + path);
        }
    }

    private String grant(Map<String, String> p) {
        if (empty(p.get("client_id")) || empty(p.get("client_secret"))) {
            return error("100001", "client id and secret are needed");
        }
        String type = String.valueOf(p.get("grant_type"));
        if (type.equals("password")) {
            String refused = checkPassword(p.get("user_name"), p.get("password"));
            return refused != null ? refused : accessToken(p.get("user_name"));
        } else if (type.equals("client_credentials")) {
            return accessToken("");
        } else if (type.equals("authorization_code")) {
            return appCodes.contains(p.get("code")) ? accessToken("") : error("100026", "code not valid");
        }
        return error("100001", "grant type not supported: " + type);
    }

    private String register(Map<String, String> p) {
        String name = p.get("loginName");
        String email = p.get("email");
        if (!appCodes.contains(p.get("appCode"))) {
            return error("100026", "app code not valid");
        } else if (empty(name)) {
            return error("201005", "user name is not valid");
        } else if (empty(email) || !email.contains("@")) {
            return error("201008", "e-mail is not valid");
        } else if (empty(p.get("password"))) {
            return error("201009", "password is not valid");
        } else if (users.containsKey(name)) {
            return error("201010", "user name is taken");
        } else if (emailTaken(email)) {
            return error("201011", "e-mail is registered");
        }
        users.put(name, new User("uuid" + (++serial), p.get("password"), email));
        return ok("");
    }

    private boolean emailTaken(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    /** Null when the name and password are right, else the error reply. */
    private String checkPassword(String name, String password) {
        User user = users.get(name);
        if (user == null) {
            return error("202011", "user does not exist");
        }
        return user.password.equals(password) ? null : error("201009", "password is wrong");
    }

    private String newToken(String owner) {
        String token = "token" + (++serial) + "x" + System.nanoTime();
        tokens.put(token, owner);
        return token;
    }

    private String accessToken(String owner) {
        User user = users.get(owner);
        // The reply says expires_in 7200 seconds, yet a token here stays valid until refresh_token
        // replaces it or the JVM ends. An OAuth 2.0 token holds only for its stated lifetime.
        return ok(tags("access_token", newToken(owner), "expires_in", LIFETIME,
                "uuid", user == null ? "" : user.uuid));
    }

    /**
     * Token create time in epoch ms, expire time as the lifetime in seconds (a test may set it by
     * the system property stubs.account.lifetime).
     */
    private String signon(String name) {
        return ok(tags("token", newToken(name), "token_create_time", System.currentTimeMillis(),
                "token_expire_time", Integer.getInteger("stubs.account.lifetime", LIFETIME)));
    }
}

/*
 * Login flow callbacks: success with credentials and user, refresh of a known user, logout, or
 * failure with code and message.
 */
package valderex.com.au.api;

import java.util.Map;

import net.valderex.services.users.VUser;

public interface IUserLoginListener {

    void onLogin(String email, String password, VUser user, String server, Map<String, Object> attributes);

    void onRefresh(VUser user, String server, Map<String, Object> attributes);

    void onLogout();

    void onLoginError(int code, String message);
}

package app.model;

import java.io.Serializable;

/**
 * Данные пользователя: логин, пароль и cookie сессии
 */
public class Credentials implements Serializable {

    public String login;
    public String password;
    public String cookie;

    public Credentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Авторизован, если сервер открыл сессию
     */
    public boolean isAuthorized() {
        return cookie != null && !cookie.isEmpty();
    }
}

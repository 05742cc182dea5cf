package jp.co.cyberagent.app.context;

/**
 * Another name of the application context holder jp.co.cyberagent.a.a.a_2.
 */
public class AppContextHolder extends jp.co.cyberagent.a.a.a_2 {
}

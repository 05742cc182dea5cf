package jp.co.cyberagent.common.app;

/**
 * Another name of the application context holder jp.co.cyberagent.a.a.a_2.
 */
public class AppContextHolder extends jp.co.cyberagent.a.a.a_2 {
}

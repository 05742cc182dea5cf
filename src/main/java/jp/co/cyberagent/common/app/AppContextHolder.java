package jp.co.cyberagent.common.app;

/**
 * Another name of the application context holder jp.co.cyberagent.app.context.AppContextHolder.
 */
public class AppContextHolder extends jp.co.cyberagent.app.context.AppContextHolder {
}
